package com.oblafen.ring

/**
 * Initializes cloud sync first, then tries starting cloud auto-upload.
 */
internal suspend fun RingApp.initializeCloudSyncAfterLocalIdentity() {
    initCloudSync()
    startCloudAutoUploadIfReady()
}
