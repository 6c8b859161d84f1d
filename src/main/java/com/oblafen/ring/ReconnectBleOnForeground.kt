package com.oblafen.ring

import com.oblafen.ring.core.logging.AppLogger

/**
 * On foreground, ensures the database and BLE are initialized, then starts the BLE connection
 * supervisor and signals it. It returns early with a warning if BLE init fails or no supervisor
 * exists, and logs any exception instead of throwing it.
 */
internal suspend fun RingApp.reconnectBleOnForeground() {
    try {
        ensureDatabaseInitialized()
        if (!ensureBleInitialized()) {
            AppLogger.w("RingApp", "foreground reconnect skipped: BLE init failed")
            return
        }

        val supervisor = bleConnectionSupervisorOrNull()
        if (supervisor == null) {
            AppLogger.w("RingApp", "foreground reconnect skipped: supervisor not ready")
            return
        }
        supervisor.start()
        supervisor.onAppForeground()
    } catch (e: Exception) {
        AppLogger.e("RingApp", "foreground reconnect failed", e)
    }
}
