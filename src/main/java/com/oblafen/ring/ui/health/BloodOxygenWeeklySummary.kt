/*
 * Carries one time window's label, sample count and nullable SpO2 average, maximum and minimum.
 */
package com.oblafen.ring.ui.health

internal data class BloodOxygenWeeklySummary(
    val startTime: Long,
    val endTime: Long,
    val label: String,
    val avgSpo2: Int?,
    val maxSpo2: Int?,
    val minSpo2: Int?,
    val count: Int
)
