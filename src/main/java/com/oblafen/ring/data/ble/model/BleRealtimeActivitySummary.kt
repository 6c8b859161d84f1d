/*
 * Holds live steps, distance and calories; receivedAt defaults to creation time in epoch
 * milliseconds.
 */
package com.oblafen.ring.data.ble.model

data class BleRealtimeActivitySummary(
    val steps: Int,
    val distanceMeters: Int,
    val caloriesKcal: Int,
    val receivedAt: Long = System.currentTimeMillis()
)
