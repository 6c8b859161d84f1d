/*
 * Holds a computed sleep score with per-stage minute totals, effective awake count, efficiency and
 * deep-sleep percentages.
 */
package com.oblafen.ring.data.health.analysis

data class DailyHealthSleepScoreResult(
    val score: Int,
    val actualMinutes: Int,
    val deepMinutes: Int,
    val lightMinutes: Int,
    val remMinutes: Int,
    val awakeMinutes: Int,
    val effectiveAwakeCount: Int,
    val efficiencyPercent: Double,
    val deepPercent: Double
)
