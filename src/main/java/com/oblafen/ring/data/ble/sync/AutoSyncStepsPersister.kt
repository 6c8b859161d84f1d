/*
 * Wraps the shared persister as a suspend function that stores each batch of step records under
 * the user and device fixed at construction.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleStepRecord

internal class AutoSyncStepsPersister(
    private val persister: SyncDataPersister,
    private val userId: Long,
    private val deviceId: String,
) : suspend (List<BleStepRecord>) -> Unit {
    override suspend operator fun invoke(records: List<BleStepRecord>) {
        persister.persistSteps(userId, deviceId, records)
    }
}
