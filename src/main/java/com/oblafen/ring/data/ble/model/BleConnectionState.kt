/*
 * Models the connection lifecycle as a closed set of states, so a when over them can be exhaustive
 * without an else branch.
 */
package com.oblafen.ring.data.ble.model

sealed interface BleConnectionState {
    data object Idle : BleConnectionState
    data object Scanning : BleConnectionState
    data class Connecting(val deviceId: String) : BleConnectionState
    /**
     * Only this state carries full device info; Connecting and Disconnecting carry just an id
     * string.
     */
    data class Connected(val device: BleDeviceInfo) : BleConnectionState
    data class Disconnecting(val deviceId: String) : BleConnectionState
    data class Disconnected(val reason: DisconnectReason? = null) : BleConnectionState
    data class Failed(val error: String) : BleConnectionState
}
