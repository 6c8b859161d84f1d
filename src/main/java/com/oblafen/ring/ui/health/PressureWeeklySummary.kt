/*
 * Sums up one week of pressure: its time span and label, the reading count, and a nullable
 * average, maximum and minimum.
 */
package com.oblafen.ring.ui.health

internal data class PressureWeeklySummary(
    val startTime: Long,
    val endTime: Long,
    val label: String,
    val avgPressure: Float?,
    val maxPressure: Float?,
    val minPressure: Float?,
    val count: Int,
)
