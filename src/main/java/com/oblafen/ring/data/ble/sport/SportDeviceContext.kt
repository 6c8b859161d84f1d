/*
 * Picks the device id a sport session should use: an explicit active id first, then the connected
 * device, then a saved id. It also records whether that id is the one connected right now.
 */
package com.oblafen.ring.data.ble.sport

import com.oblafen.ring.data.ble.model.BleConnectionState

internal fun BleConnectionState.connectedDeviceId(): String? {
    val device = (this as? BleConnectionState.Connected)?.device ?: return null
    // A blank or null MAC falls back to deviceId, and a blank deviceId gives null.
    return device.mac?.takeIf { it.isNotBlank() } ?: device.deviceId.takeIf { it.isNotBlank() }
}

internal fun resolveSportDeviceContext(
    userId: Long,
    connection: BleConnectionState,
    activeDeviceId: String?,
    savedDeviceId: String?,
): SportSessionOrchestratorContext? {
    val deviceId = activeDeviceId?.takeIf { it.isNotBlank() }
        ?: connection.connectedDeviceId()
        ?: savedDeviceId?.takeIf { it.isNotBlank() }
        ?: return null
    return SportSessionOrchestratorContext(
        userId = userId,
        deviceId = deviceId,
        bleConnected = deviceId.equals(connection.connectedDeviceId(), ignoreCase = true),
    )
}
