package com.oblafen.ring.ui

import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.model.BleConnectionState
import kotlinx.coroutines.delay

// Polls the BLE connection state until the ring is connected
suspend fun awaitConnectionReady(app: RingApp): Boolean {
    // Checks every 200 ms with no timeout, so it only ever returns true.
    while (app.bleClient.connectionState.value !is BleConnectionState.Connected) {
        delay(200)
    }
    return true
}
