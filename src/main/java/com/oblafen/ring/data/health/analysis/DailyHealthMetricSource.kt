/*
 * Pairs one metric's score for an analysis date with a snapshot map and an update time.
 */
package com.oblafen.ring.data.health.analysis

data class DailyHealthMetricSource(
    val metric: DailyHealthScoreMetric,
    val analysisDate: String,
    val snapshot: Map<String, Any?>,
    val score: Int,
    val sourceUpdatedAt: Long,
) {
    init {
        // Construction throws IllegalArgumentException when score is outside 0 to 100 inclusive,
        // so 101 or -1 fails.
        require(score in 0..100)
    }
}
