/*
 * Handles a user's connect tap on a scanned ring. It checks the MAC first, then notifies the
 * connection supervisor if there is one, prepares the client, stops scanning and connects. The
 * Compose state is written on Main, and on a blocked or failed connect the pending-connect id is
 * cleared.
 */
package com.oblafen.ring.ui.device

import android.content.Context
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.contract.RingBleClient
import com.oblafen.ring.data.ble.model.BleScanDevice
import com.oblafen.ring.data.ble.yucheng.YcRingBleClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deviceConnectAction(
    device: BleScanDevice,
    app: RingApp,
    context: Context,
    bleClient: RingBleClient,
    pendingConnectDeviceId: androidx.compose.runtime.MutableState<String?>,
    connectErrorMessage: androidx.compose.runtime.MutableState<String?>
) {
    com.oblafen.ring.core.logging.AppLogger.d(
        "DeviceScan",
        "onConnect: deviceId=${device.deviceId}, name=${device.name}, mac=${device.mac}"
    )

    // When the scan gave no MAC, the deviceId is used for validation; the supervisor below gets
    // the same key.
    val validationMac = device.mac ?: device.deviceId
    val macValidation = app.validateMacBeforeConnect(validationMac)

    if (macValidation.isFailure) {
        // Falls back to a localized message when the failure carries no exception message.
        val reason = macValidation.exceptionOrNull()?.message
            ?: context.getString(R.string.device_scan_mac_auth_failed)
        com.oblafen.ring.core.logging.AppLogger.w("DeviceScan", "connect blocked by MAC auth: $reason")
        withContext(Dispatchers.Main) {
            pendingConnectDeviceId.value = null
            connectErrorMessage.value = reason
        }
        // Returns before the supervisor, client or scanner are touched, so a blocked device leaves
        // scanning as it was.
        return
    }

    val supervisor = app.bleConnectionSupervisorOrNull()
    supervisor?.onUserConnectRequested(device.mac ?: device.deviceId)

    // Only a YcRingBleClient is given the scanned name and has auto-reconnect stopped; other
    // clients skip this.
    if (bleClient is YcRingBleClient) {
        bleClient.rememberScannedDeviceName(device.deviceId, device.name)
        bleClient.stopAutoReconnect()
    }
    bleClient.scanner.stop()

    val result = bleClient.connectionController.connect(device.deviceId)
    com.oblafen.ring.core.logging.AppLogger.d("DeviceScan", "connect result: $result")
    // Only a Failure clears the pending id; other results leave it set here.
    if (result is com.oblafen.ring.core.common.Result.Failure) {
        withContext(Dispatchers.Main) {
            pendingConnectDeviceId.value = null
        }
    }
}
