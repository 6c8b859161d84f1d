/*
 * Holds one analyzer result: a trend level together with its type.
 */
package com.oblafen.ring.core.common

data class SpotMetricTrendSummary(
    val level: SpotMetricTrendLevel,
    val type: SpotMetricTrendType,
)
