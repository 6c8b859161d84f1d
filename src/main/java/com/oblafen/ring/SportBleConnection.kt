/*
 * Reports whether the BLE link to the active guard's sport device is connected.
 */
package com.oblafen.ring

import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.ble.sport.ActiveSportGuardState
import com.oblafen.ring.data.ble.sport.resolveSportDeviceContext

internal fun isSportBleConnected(
    connectionState: BleConnectionState,
    guardState: ActiveSportGuardState
): Boolean {
    val context = resolveSportDeviceContext(
        0L,
        connectionState,
        guardState.deviceId,
        null
    )
    // A null context counts as not connected.
    return context?.bleConnected == true
}
