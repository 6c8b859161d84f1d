package com.oblafen.ring

/**
 * Sync is initialized first so the auto-upload check runs against it.
 */
private suspend fun RingApp.initializeCloudSyncAfterLocalIdentity() {
    initCloudSync()
    startCloudAutoUploadIfReady()
}
