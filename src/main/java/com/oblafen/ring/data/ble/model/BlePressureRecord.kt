/*
 * Holds one pressure reading; every field except timestamp, pressureValue and source defaults to
 * zero, and source defaults to device_history.
 */
package com.oblafen.ring.data.ble.model

data class BlePressureRecord(
    val timestamp: Long,
    val pressureValue: Float,
    val loadIndex: Float = 0f,
    val hrvValue: Float = 0f,
    val bodyIndex: Float = 0f,
    val sympatheticIndex: Float = 0f,
    val sdnn: Int = 0,
    val maximalOxygenIntake: Int = 0,
    val measureMode: Int = 0,
    val source: String = "device_history"
)
