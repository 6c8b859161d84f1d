/*
 * Holds a labelled time span's blood pressure averages, maxima and minima, each nullable, plus a
 * count.
 */
package com.oblafen.ring.ui.health

internal data class BloodPressureWeeklySummary(
    val startTime: Long,
    val endTime: Long,
    val label: String,
    val avgSystolic: Int?,
    val avgDiastolic: Int?,
    val maxSystolic: Int?,
    val maxDiastolic: Int?,
    val minSystolic: Int?,
    val minDiastolic: Int?,
    val count: Int
)
