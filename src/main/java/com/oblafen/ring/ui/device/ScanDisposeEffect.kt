/*
 * A Compose disposal result that logs and stops the BLE scanner when its effect leaves
 * composition.
 */
package com.oblafen.ring.ui.device

import androidx.compose.runtime.DisposableEffectResult
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.RingBleClient
import kotlinx.coroutines.launch

internal class ScanDisposeEffect(
    private val app: RingApp,
    private val bleClient: RingBleClient,
) : DisposableEffectResult {
    override fun dispose() {
        AppLogger.d("DeviceScan", "screen disposed: stop active scan")
        // dispose cannot suspend, so the stop is launched in the app's coroutine scope.
        app.appScope.launch {
            bleClient.scanner.stop()
        }
    }
}
