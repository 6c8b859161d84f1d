package com.oblafen.ring.ui.device

import androidx.compose.runtime.MutableState
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.logging.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Runs after the BLE permission request: initializes BLE and, if that succeeds,
 * restarts the scanner. The scan UI state is reset on the Main thread in every case.
 */
internal suspend fun handlePermissionResult(
    app: RingApp,
    isScanAnimating: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>
) {
    // Any exception from init or scanner calls still propagates, but only after the finally block
    // has reset both UI flags.
    try {
        val ok = app.ensureBleInitialized()
        AppLogger.d("DeviceScan", "ensureBleInitialized after permission: $ok")

        if (ok) {
            // Stopping first means a scan that is already running gets restarted rather than
            // started twice; if init failed, the scanner is left untouched.
            app.bleClient.scanner.stop()
            delay(300)
            app.bleClient.scanner.start()
        }
    } finally {
        // Always reset the scan UI on the Main thread
        withContext(Dispatchers.Main) {
            isScanAnimating.value = false
            isRefreshing.value = false
        }
    }
}
