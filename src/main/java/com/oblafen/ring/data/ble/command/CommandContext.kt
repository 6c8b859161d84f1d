/*
 * Holds the target device id and an optional name, and produces a masked id for display.
 */
package com.oblafen.ring.data.ble.command

data class CommandContext(
    val deviceId: String,
    val deviceName: String? = null
) {
    fun maskedDeviceId(): String {
        // AA:BB:CC:DD:EE:FF becomes AA:BB:**:**:**:**. An id of six or more characters with no
        // colon keeps its first six characters, and a shorter id becomes ****.
        return if (deviceId.length >= 6) {
            val parts = deviceId.split(":")
            if (parts.size >= 2) {
                "${parts[0]}:${parts[1]}:**:**:**:**"
            } else {
                deviceId.take(6) + "****"
            }
        } else {
            "****"
        }
    }
}
