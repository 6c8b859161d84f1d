/*
 * Classifies a series of spot-measurement statuses by counting each status, picking a trend type
 * from the counts, and deriving the level only from that type.
 */
package com.oblafen.ring.core.common

object SpotMetricTrendAnalyzer {
    fun analyze(statuses: List<SpotMetricStatus>): SpotMetricTrendSummary {
        // With fewer than two readings there is no trend to judge, so the result is always
        // INSUFFICIENT with UNKNOWN.
        if (statuses.size < 2) {
            return SpotMetricTrendSummary(
                level = SpotMetricTrendLevel.INSUFFICIENT,
                type = SpotMetricTrendType.UNKNOWN,
            )
        }
        val normalCount = statuses.count { it == SpotMetricStatus.NORMAL }
        val highCount = statuses.count { it == SpotMetricStatus.HIGH }
        val lowCount = statuses.count { it == SpotMetricStatus.LOW }
        // A tendency needs a strict lead over both other counts, so ties fall through: [HIGH,
        // NORMAL] gives MOSTLY_NORMAL, while [HIGH, LOW, NORMAL] gives MIXED_FLUCTUATION.
        val type = when {
            highCount > lowCount && highCount > normalCount -> SpotMetricTrendType.HIGH_TENDENCY
            lowCount > highCount && lowCount > normalCount -> SpotMetricTrendType.LOW_TENDENCY
            highCount > 0 && lowCount > 0 -> SpotMetricTrendType.MIXED_FLUCTUATION
            else -> SpotMetricTrendType.MOSTLY_NORMAL
        }
        val level = if (type == SpotMetricTrendType.MOSTLY_NORMAL) {
            SpotMetricTrendLevel.STABLE
        } else {
            SpotMetricTrendLevel.ATTENTION
        }
        return SpotMetricTrendSummary(level = level, type = type)
    }
}
