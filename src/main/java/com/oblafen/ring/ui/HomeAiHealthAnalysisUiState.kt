/*
 * Holds what the home AI health analysis shows; by default there is no score or date, zero filled
 * hearts and the default metrics.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.ui.common.HealthMetric

data class HomeAiHealthAnalysisUiState(
    val score: Int? = null,
    val analysisDate: String? = null,
    val filledHearts: Int = 0,
    val statusText: String = "",
    val summaryText: String = "__no_analysis__",
    val suggestionText: String = "__no_analysis__",
    val metrics: List<HealthMetric> = defaultHomeAiMetrics(),
)
