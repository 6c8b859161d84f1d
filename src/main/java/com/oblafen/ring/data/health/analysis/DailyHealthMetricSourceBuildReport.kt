/*
 * Collects the metric sources built for one report date, plus the skipped entries mapped to reason
 * strings.
 */
package com.oblafen.ring.data.health.analysis

data class DailyHealthMetricSourceBuildReport(
    val reportDate: String,
    val sources: List<DailyHealthMetricSource>,
    val skippedReasons: Map<String, String>,
) {
    /**
     * Returns the first source whose metric matches, or null when none does; any later duplicates
     * are ignored.
     */
    fun source(metric: DailyHealthScoreMetric): DailyHealthMetricSource? {
        return sources.firstOrNull { it.metric == metric }
    }
}
