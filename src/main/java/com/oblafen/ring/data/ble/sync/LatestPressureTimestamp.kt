package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BlePressureRecord

// Resolves the newest pressure timestamp.

internal fun latestPressureTimestamp(records: List<BlePressureRecord>): Long? =
    records.maxOfOrNull { it.timestamp }
