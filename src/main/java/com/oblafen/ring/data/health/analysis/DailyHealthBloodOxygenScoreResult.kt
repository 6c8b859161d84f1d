/*
 * Bundles a daily blood oxygen score with its summary statistics and counts of low or abnormal
 * readings.
 */
package com.oblafen.ring.data.health.analysis

data class DailyHealthBloodOxygenScoreResult(
    val score: Int,
    val average: Double,
    val minimum: Int,
    val maximum: Int,
    val representative: Int,
    val effectiveLowEventCount: Int,
    val abnormalCount: Int,
    val isolatedLowCount: Int,
)
