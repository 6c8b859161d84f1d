/*
 * Hands pressure records to a caller-supplied suspending writer, together with the given sync data
 * type.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BlePressureRecord
import com.oblafen.ring.data.ble.model.SyncDataType

// Pressure batch persistence through the per-type writer.

internal suspend fun writePressureToDb(
    writeEachTypeToDb: suspend (SyncDataType, List<*>) -> Unit,
    dataType: SyncDataType,
    items: List<BlePressureRecord>,
) {
    // The list is forwarded unchanged, so even an empty list reaches the writer.
    writeEachTypeToDb(dataType, items)
}
