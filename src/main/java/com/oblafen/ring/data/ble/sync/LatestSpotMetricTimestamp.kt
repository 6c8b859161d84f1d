package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleSpotMetricRecord

// Resolves the newest spot-metric timestamp.

internal fun latestSpotMetricTimestamp(records: List<out BleSpotMetricRecord>): Long? =
    records.maxOfOrNull { it.timestamp }
