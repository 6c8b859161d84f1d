/*
 * Holds one timestamped blood sugar reading as integer and float values, with defaults for mode
 * and source.
 */
package com.oblafen.ring.data.ble.model

data class BleBloodSugarRecord(
    val timestamp: Long,
    val bloodSugarMgDl: Int,
    val bloodSugarMmol: Float,
    val measureMode: Int = 0,
    val source: String = "device_history",
)
