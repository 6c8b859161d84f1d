/*
 * Holds one temperature reading with its time, measure mode and source label.
 */
package com.oblafen.ring.data.ble.model

data class BleTemperatureRecord(
    val timestamp: Long,
    val temperature: Float,
    val measureMode: Int = 0,
    val source: String = "device_history"
)
