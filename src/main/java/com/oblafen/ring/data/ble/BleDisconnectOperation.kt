/*
 * Publishes Disconnecting, requests a disconnect, then polls the raw SDK state until it settles or
 * time runs out.
 */
package com.oblafen.ring.data.ble

import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.ble.model.DisconnectReason
import kotlinx.coroutines.delay

internal suspend fun disconnectAndSettle(
    deviceId: String,
    publishState: (BleConnectionState) -> Unit,
    requestDisconnect: suspend () -> Unit,
    readSdkState: () -> Int,
) {
    publishState(BleConnectionState.Disconnecting(deviceId))
    requestDisconnect()
    // Waits up to 50 reads with 100 ms delays between them, about 5 seconds in total.
    repeat(50) {
        val rawState = readSdkState()
        // Raw SDK states 1, 2 and 3 count as settled disconnected states
        if (rawState == 1 ||
            rawState == 2 ||
            rawState == 3
        ) {
            publishState(BleConnectionState.Disconnected(DisconnectReason.UserInitiated))
            return
        }
        delay(100)
    }
    // Throws IllegalStateException, and Disconnected is never published on this path.
    error("Bluetooth disconnect timed out")
}
