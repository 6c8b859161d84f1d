/*
 * Runs a manual blood-pressure sync through the app's sync coordinator and saves the received
 * records under the given user and device.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.sync.SyncDataPersister
import com.oblafen.ring.data.ble.sync.SyncResult

/**
 * Throws NullPointerException if RingApp.instance is null.
 */
suspend fun syncBloodPressureResult(
    deviceId: String,
    userId: Long,
    persister: SyncDataPersister
): SyncResult = RingApp.instance!!.syncCoordinator.manualSyncBloodPressure(
    deviceId = deviceId,
    writeToDb = { records -> persister.persistBloodPressure(userId, deviceId, records) }
)
