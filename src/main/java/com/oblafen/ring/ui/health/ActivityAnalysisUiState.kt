/*
 * Immutable state for an activity summary, where a null score, zero progress and "--" texts mean
 * no data yet.
 */
package com.oblafen.ring.ui.health

data class ActivityAnalysisUiState(
    val score: Int? = null,
    val progress: Float = 0f,
    val distanceText: String = "--",
    val stepsText: String = "--",
    val caloriesText: String = "--",
    val hasData: Boolean = false,
    val suggestionText: String = "__no_analysis__"
)
