/*
 * One timestamped SpO2 reading; mode defaults to 0, source to device_history.
 */
package com.oblafen.ring.data.ble.model

data class BleBloodOxygenRecord(
    val timestamp: Long,
    val spo2: Int,
    val measureMode: Int = 0,
    val source: String = "device_history",
)
