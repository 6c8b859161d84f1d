/*
 * Manually syncs one device's pressure data through the app's sync coordinator, and its callback
 * persists the records it receives for the user.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.sync.SyncDataPersister
import com.oblafen.ring.data.ble.sync.SyncResult

/**
 * 压力数据同步
 */
internal suspend fun syncPressureRecords(
    deviceId: String,
    userId: Long,
    persister: SyncDataPersister
): SyncResult {
    // Throws NullPointerException if no app instance exists.
    val coordinator = RingApp.getInstance()!!.syncCoordinator
    return coordinator.manualSyncPressure(deviceId) { records ->
        persister.persistPressure(userId, deviceId, records)
    }
}
