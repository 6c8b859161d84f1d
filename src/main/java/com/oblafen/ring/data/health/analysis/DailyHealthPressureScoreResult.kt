/*
 * Bundles a pressure score with average, minimum and maximum, and counts and a ratio of effective
 * and isolated highs.
 */
package com.oblafen.ring.data.health.analysis

data class DailyHealthPressureScoreResult(
    val score: Int,
    val average: Double,
    val minimum: Float,
    val maximum: Float,
    val effectiveHighEventCount: Int,
    val effectiveHighRecordCount: Int,
    val effectiveHighRatio: Double,
    val isolatedHighCount: Int,
)
