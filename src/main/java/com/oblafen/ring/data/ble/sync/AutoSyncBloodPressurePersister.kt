/*
 * Wraps the shared persister as a suspend function that stores each batch of blood pressure
 * records under the user and device fixed at construction.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleBloodPressureRecord

internal class AutoSyncBloodPressurePersister(
    private val persister: SyncDataPersister,
    private val userId: Long,
    private val deviceId: String,
) : suspend (List<BleBloodPressureRecord>) -> Unit {
    override suspend operator fun invoke(records: List<BleBloodPressureRecord>) {
        persister.persistBloodPressure(userId, deviceId, records)
    }
}
