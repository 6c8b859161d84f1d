/*
 * Wraps the shared persister as a suspend function that stores each batch of composite records
 * under the user and device fixed at construction.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleCompositeRecord

internal class AutoSyncCompositePersister(
    private val persister: SyncDataPersister,
    private val userId: Long,
    private val deviceId: String,
) : suspend (List<BleCompositeRecord>) -> Unit {
    override suspend operator fun invoke(records: List<BleCompositeRecord>) {
        persister.persistComposite(userId, deviceId, records)
    }
}
