/*
 * Unbinds the auto-connect device from the cloud, empties the outbox and batch tables, resets
 * upload status, and reports the outcome.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.RingApp

internal suspend fun DebugViewModel.resetCloudSyncState(): DebugViewModel.ResetCloudSyncInfo {
    val userId = getCurrentUserId()
    val app = RingApp.getInstance()
    // With no user or app, no binding is cleared, but the tables are still emptied.
    val autoDevice = if (userId == null || app == null) {
        null
    } else {
        app.deviceRepository?.getAutoConnectTarget(userId)
    }
    autoDevice?.let {
        db.deviceDao().updateCloudBinding(it.deviceId, null, 0, System.currentTimeMillis())
    }
    db.cloudOutboxDao().deleteAll()
    db.cloudSyncBatchDao().deleteAll()
    resetHealthUploadStatus()
    // The flag reads the server id captured before unbinding, so it shows whether a binding
    // existed.
    return DebugViewModel.ResetCloudSyncInfo(
        autoDevice?.deviceId,
        !autoDevice?.serverDeviceId.isNullOrBlank()
    )
}
