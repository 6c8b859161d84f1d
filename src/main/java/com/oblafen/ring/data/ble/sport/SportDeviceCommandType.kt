/*
 * Lists the four sport commands that the device layer can send.
 */
package com.oblafen.ring.data.ble.sport

enum class SportDeviceCommandType {
    START,
    PAUSE,
    RESUME,
    STOP,
}
