package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleSleepSession
import com.oblafen.ring.data.ble.model.SyncDataType

// Sleep session batch persistence through the per-type writer.

internal suspend fun writeSleepToDb(
    writeEachTypeToDb: suspend (SyncDataType, List<*>) -> Unit,
    dataType: SyncDataType,
    items: List<BleSleepSession>,
) {
    // Nothing checks dataType against the sessions; empty lists are still forwarded.
    writeEachTypeToDb(dataType, items)
}
