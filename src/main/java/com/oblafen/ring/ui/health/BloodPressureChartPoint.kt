/*
 * Holds one blood-pressure sample: a timestamp, systolic and diastolic integers, and a label.
 */
package com.oblafen.ring.ui.health

internal data class BloodPressureChartPoint(
    val timestamp: Long,
    val systolic: Int,
    val diastolic: Int,
    val label: String
)
