/*
 * Runs a manual composite sync through the app's sync coordinator and saves the received records
 * for the given user and device.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.sync.SyncDataPersister
import com.oblafen.ring.data.ble.sync.SyncResult

suspend fun syncCompositeResult(
    deviceId: String,
    userId: Long,
    persister: SyncDataPersister
): SyncResult = RingApp.instance!!.syncCoordinator.manualSyncComposite(
    deviceId = deviceId,
    writeToDb = { records -> persister.persistComposite(userId, deviceId, records) }
)
