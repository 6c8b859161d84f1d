/*
 * Hands step records to a caller-supplied suspending writer, together with the given sync data
 * type.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleStepRecord
import com.oblafen.ring.data.ble.model.SyncDataType

// Step batch persistence through the per-type writer.

internal suspend fun writeStepsToDb(
    writeEachTypeToDb: suspend (SyncDataType, List<*>) -> Unit,
    dataType: SyncDataType,
    items: List<BleStepRecord>,
) {
    // Forwarded as-is, so records lacking an end time are not filtered out here.
    writeEachTypeToDb(dataType, items)
}
