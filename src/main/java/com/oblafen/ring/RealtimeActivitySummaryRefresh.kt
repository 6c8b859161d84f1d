package com.oblafen.ring

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.ble.yucheng.YcRingBleClient
import kotlinx.coroutines.delay

/**
 * Turns on the ring's real-time sport upload to refresh the activity summary.
 * The sport session guard must come before the BLE-client cast so active
 * workouts never enter real-time mode.
 */
internal suspend fun RingApp.realtimeActivitySummaryRefresh(delayMillis: Long, reason: String) {
    // Zero or negative delay means run at once.
    if (delayMillis > 0) delay(delayMillis)
    // Stops before touching bleClient when BLE setup fails.
    if (!ensureBleInitialized()) {
        AppLogger.w("RingApp", "realtime activity refresh[$reason] skipped: BLE not ready")
        return
    }
    ensureDatabaseInitialized()
    if (hasActiveSportSession()) {
        AppLogger.i("RingApp", "realtime activity refresh[$reason] skipped: active sport session=${_sportController.value?.activeSession?.value?.sessionId}")
        return
    }
    // Any state other than Connected skips the command and only logs.
    if (bleClient.connectionState.value is BleConnectionState.Connected) {
        val client = bleClient as? YcRingBleClient
        if (client == null) {
            AppLogger.w("RingApp", "realtime activity refresh[$reason] skipped: unsupported BLE client")
            return
        }
        // The result is only logged; a failed command is not retried.
        val result = client.setRealUploadSport(true)
        AppLogger.i("RingApp", "realtime activity refresh[$reason] command result=${result.errorMessage()}")
    } else {
        AppLogger.i("RingApp", "realtime activity refresh[$reason] skipped: not connected")
    }
}
