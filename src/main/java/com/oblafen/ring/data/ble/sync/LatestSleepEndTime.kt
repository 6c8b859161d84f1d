package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleSleepSession

// Resolves the newest sleep session end time.

internal fun latestSleepEndTime(records: List<BleSleepSession>): Long? =
    records.maxOfOrNull { it.endTime }
