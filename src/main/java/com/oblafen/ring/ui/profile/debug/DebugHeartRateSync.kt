/*
 * Manually syncs one device's heart-rate data through the app's sync coordinator and persists the
 * delivered records for the user.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.sync.SyncDataPersister
import com.oblafen.ring.data.ble.sync.SyncResult

internal suspend fun syncHeartRateRecords(
    deviceId: String,
    userId: Long,
    persister: SyncDataPersister
): SyncResult {
    // Throws NullPointerException when the app instance is null.
    val coordinator = RingApp.getInstance()!!.syncCoordinator
    return coordinator.manualSyncHeartRate(deviceId) { records ->
        persister.persistHeartRate(userId, deviceId, records)
    }
}
