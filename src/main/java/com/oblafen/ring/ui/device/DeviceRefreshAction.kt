/*
 * Restarts BLE scanning for a pull-to-refresh. It then clears both refresh indicators on the main
 * thread, whatever happened.
 */
package com.oblafen.ring.ui.device

import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.contract.RingBleClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deviceRefreshAction(
    app: RingApp,
    bleClient: RingBleClient,
    isScanAnimating: androidx.compose.runtime.MutableState<Boolean>,
    isRefreshing: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        val initialized = app.ensureBleInitialized()
        com.oblafen.ring.core.logging.AppLogger.d("DeviceScan", "ensureBleInitialized before refresh scan: $initialized")
        // If initialization reports false, no scan is stopped or started, yet the finally block
        // still clears the indicators.
        if (initialized) {
            bleClient.scanner.stop()
            // Waits 300 ms between stopping and restarting the scan.
            kotlinx.coroutines.delay(300)
            bleClient.scanner.start()
        }
    } finally {
        // Refresh indicators are cleared on every outcome, including failures.
        withContext(Dispatchers.Main) {
            isScanAnimating.value = false
            isRefreshing.value = false
        }
    }
}
