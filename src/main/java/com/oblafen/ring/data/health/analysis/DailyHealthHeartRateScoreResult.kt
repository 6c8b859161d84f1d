/*
 * Bundles a daily heart rate score with its summary statistics and counts of abnormal, low and
 * high events.
 */
package com.oblafen.ring.data.health.analysis

data class DailyHealthHeartRateScoreResult(
    val score: Int,
    val average: Double,
    val minimum: Int,
    val maximum: Int,
    val representative: Int,
    val abnormalCount: Int,
    val effectiveLowEventCount: Int,
    val effectiveHighEventCount: Int,
)
