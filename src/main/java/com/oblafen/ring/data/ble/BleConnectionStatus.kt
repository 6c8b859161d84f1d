/*
 * Maps raw SDK state integers to booleans: 5 through 9 count as connecting, only 10 as connected.
 */
package com.oblafen.ring.data.ble

internal object BleConnectionStatus {
    fun isConnecting(rawState: Int): Boolean {
        return rawState == 5 || rawState == 6 || rawState == 7 || rawState == 8 || rawState == 9
    }

    fun isConnected(rawState: Int): Boolean = rawState == 10
}
