package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleStepRecord

// Resolves the newest per-item step end time, skipping records without one.

internal fun latestStepEndTime(records: List<BleStepRecord>): Long? =
    records.mapNotNull { it.endTime }.maxOrNull()
