/*
 * Runs the first BLE scan for a screen. It initializes BLE, starts the scanner, and after five
 * seconds restarts it once if no device was found and no connection exists. A finally block then
 * resets both UI flags.
 */
package com.oblafen.ring.ui.device

import androidx.compose.runtime.MutableState
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.RingBleClient
import com.oblafen.ring.data.ble.model.BleConnectionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun runInitialScan(
    app: RingApp,
    bleClient: RingBleClient,
    isScanAnimating: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
) {
    try {
        val initialized = app.ensureBleInitialized()
        AppLogger.d("DeviceScan", "ensureBleInitialized before scan: $initialized")
        // This return still passes through the finally block, so the flags are cleared.
        if (!initialized) return
        val result = bleClient.scanner.start()
        AppLogger.i("DeviceScan", "initial scan start result=$result")
        delay(5_000)
        // The retry runs at most once, and it is skipped while connected even if the list is
        // empty.
        if (bleClient.scannedDevices.value.isEmpty() && bleClient.connectionState.value !is BleConnectionState.Connected) {
            AppLogger.w("DeviceScan", "initial scan empty after 5s, restart once")
            val restart = bleClient.scanner.start()
            AppLogger.i("DeviceScan", "initial scan retry result=$restart")
        }
    } finally {
        // These are Compose state values, so they are written on the Main dispatcher.
        withContext(Dispatchers.Main) {
            isScanAnimating.value = false
            isRefreshing.value = false
        }
    }
}
