/*
 * Wraps the shared persister as a suspend function that stores each batch of heart rate records
 * under the user and device fixed at construction.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleHeartRateRecord

internal class AutoSyncHeartRatePersister(
    private val persister: SyncDataPersister,
    private val userId: Long,
    private val deviceId: String,
) : suspend (List<BleHeartRateRecord>) -> Unit {
    override suspend operator fun invoke(records: List<BleHeartRateRecord>) {
        persister.persistHeartRate(userId, deviceId, records)
    }
}
