/*
 * Wraps the shared persister as a suspend function that stores each batch of pressure records
 * under the user and device fixed at construction.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BlePressureRecord

internal class AutoSyncPressurePersister(
    private val persister: SyncDataPersister,
    private val userId: Long,
    private val deviceId: String,
) : suspend (List<BlePressureRecord>) -> Unit {
    override suspend operator fun invoke(records: List<BlePressureRecord>) {
        persister.persistPressure(userId, deviceId, records)
    }
}
