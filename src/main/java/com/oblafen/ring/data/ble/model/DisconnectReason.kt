/*
 * Enumerates five reasons a device connection may end, including Unknown.
 */
package com.oblafen.ring.data.ble.model

enum class DisconnectReason {
    UserInitiated,
    ConnectionLost,
    DeviceOutOfRange,
    Timeout,
    Unknown
}
