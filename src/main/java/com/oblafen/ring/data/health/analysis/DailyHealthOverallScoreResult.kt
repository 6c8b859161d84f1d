/*
 * Holds the same coverage fields plus a raw weighted score, a score cap with its reasons, and the
 * final integer score.
 */
package com.oblafen.ring.data.health.analysis

data class DailyHealthOverallScoreResult(
    val componentScores: Map<String, Int>,
    val missingMetrics: List<String>,
    val validMetricCount: Int,
    val validWeight: Int,
    val rawWeightedScore: Double,
    val scoreCap: Int,
    val capReasons: List<String>,
    val finalScore: Int,
)
