/*
 * Wraps the shared persister as a suspend function that stores each batch of spot metric records
 * under the user and device fixed at construction.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleSpotMetricRecord

internal class AutoSyncSpotMetricsPersister(
    private val persister: SyncDataPersister,
    private val userId: Long,
    private val deviceId: String,
) : suspend (List<BleSpotMetricRecord>) -> Unit {
    override suspend operator fun invoke(records: List<BleSpotMetricRecord>) {
        persister.persistSpotMetrics(userId, deviceId, records)
    }
}
