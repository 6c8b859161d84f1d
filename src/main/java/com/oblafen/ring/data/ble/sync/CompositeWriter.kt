/*
 * Hands composite records to a caller-supplied suspending writer, together with the given sync
 * data type.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleCompositeRecord
import com.oblafen.ring.data.ble.model.SyncDataType

// Composite batch persistence through the per-type writer.

internal suspend fun writeCompositeToDb(
    writeEachTypeToDb: suspend (SyncDataType, List<*>) -> Unit,
    dataType: SyncDataType,
    items: List<BleCompositeRecord>,
) {
    // The list is forwarded unchanged, so even an empty list reaches the writer.
    writeEachTypeToDb(dataType, items)
}
