/*
 * Holds a temperature score with average, minimum, maximum and representative readings, counts of
 * effective high and low events and their extremes, and high, low and isolated counts.
 */
package com.oblafen.ring.data.health.analysis

data class DailyHealthTemperatureScoreResult(
    val score: Int,
    val average: Double,
    val minimum: Float,
    val maximum: Float,
    val representative: Float,
    val effectiveHighEventCount: Int,
    val effectiveLowEventCount: Int,
    val effectiveHighMaximum: Float?,
    val effectiveLowMinimum: Float?,
    val highCount: Int,
    val lowCount: Int,
    val isolatedCount: Int
)
