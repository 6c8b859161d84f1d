package com.oblafen.ring

import kotlinx.coroutines.delay

/**
 * Starts BLE runtime work: an optional initial delay, BLE and sync coordinator setup,
 * then auto-reconnect when requested. Stops early if BLE could not be initialized.
 */
internal suspend fun RingApp.startBleRuntimeInBackground(
    initialDelayMs: Long = 0L,
    autoReconnectOnLaunch: Boolean,
) {
    // Zero or negative delay starts at once.
    if (initialDelayMs > 0) delay(initialDelayMs)
    // Failed BLE setup also skips the sync coordinator and auto-reconnect.
    if (!ensureBleInitialized()) return
    ensureSyncCoordinatorInitialized()
    if (autoReconnectOnLaunch) {
        startAutoReconnectIfPossible()
    }
}
