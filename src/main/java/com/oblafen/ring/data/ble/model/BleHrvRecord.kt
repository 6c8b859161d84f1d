/*
 * Holds one HRV reading; cvrrValue stays null unless a value is passed.
 */
package com.oblafen.ring.data.ble.model

data class BleHrvRecord(
    val timestamp: Long,
    val hrvValue: Int,
    val cvrrValue: Int? = null,
    val measureMode: Int = 0,
    val source: String = "device_history"
)
