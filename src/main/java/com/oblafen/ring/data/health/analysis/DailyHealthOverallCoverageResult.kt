/*
 * Carries per-metric component scores, missing metrics, and the valid metric count and weight.
 */
package com.oblafen.ring.data.health.analysis

data class DailyHealthOverallCoverageResult(
    val componentScores: Map<String, Int>,
    val missingMetrics: List<String>,
    val validMetricCount: Int,
    val validWeight: Int,
)
