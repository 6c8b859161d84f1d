/*
 * One timestamped systolic and diastolic pair, with the same mode and source defaults.
 */
package com.oblafen.ring.data.ble.model

data class BleBloodPressureRecord(
    val timestamp: Long,
    val systolic: Int,
    val diastolic: Int,
    val measureMode: Int = 0,
    val source: String = "device_history",
)
