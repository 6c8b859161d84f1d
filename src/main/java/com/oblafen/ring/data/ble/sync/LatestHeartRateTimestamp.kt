package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleHeartRateRecord

// Resolves the newest heart-rate timestamp.

internal fun latestHeartRateTimestamp(records: List<BleHeartRateRecord>): Long? =
    records.maxOfOrNull { it.timestamp }
