/*
 * Manually syncs one device's sleep sessions through the app's sync coordinator and persists the
 * delivered sessions for the user.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.sync.SyncDataPersister
import com.oblafen.ring.data.ble.sync.SyncResult

/**
 * 睡眠数据同步
 */
internal suspend fun syncSleepRecords(
    deviceId: String,
    userId: Long,
    persister: SyncDataPersister
): SyncResult {
    // Throws NullPointerException when the app instance is null.
    val coordinator = RingApp.getInstance()!!.syncCoordinator
    return coordinator.manualSyncSleep(deviceId) { sessions ->
        persister.persistSleep(userId, deviceId, sessions)
    }
}
