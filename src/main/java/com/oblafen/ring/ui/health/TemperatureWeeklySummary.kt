/*
 * Holds one week's label, start time, average, max and min temperature, and count.
 */
package com.oblafen.ring.ui.health

internal data class TemperatureWeeklySummary(
    val label: String,
    val startTime: Long,
    val avgTemperature: Float,
    val maxTemperature: Float,
    val minTemperature: Float,
    val count: Int,
)
