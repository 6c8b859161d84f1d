/*
 * Holds a step count from a start time, with optional end, distance and calories.
 */
package com.oblafen.ring.data.ble.model

data class BleStepRecord(
    val startTime: Long,
    val endTime: Long? = null,
    val steps: Int,
    val distanceMeters: Int? = null,
    val caloriesKcal: Double? = null,
    val source: String = "device_history"
)
