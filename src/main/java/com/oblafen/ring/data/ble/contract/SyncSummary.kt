/*
 * Holds a count for each metric type, each defaulting to zero, plus a list of error strings.
 */
package com.oblafen.ring.data.ble.contract

data class SyncSummary(
    val heartRateCount: Int = 0,
    val bloodOxygenCount: Int = 0,
    val bloodPressureCount: Int = 0,
    val pressureCount: Int = 0,
    val stepCount: Int = 0,
    val sleepSessionCount: Int = 0,
    val errors: List<String> = emptyList(),
)
