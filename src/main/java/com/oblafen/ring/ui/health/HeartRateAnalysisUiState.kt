/*
 * Immutable heart-rate analysis state; its defaults give a null score and average, hasData false,
 * dashed average, max and min texts, and a marker suggestion.
 */
package com.oblafen.ring.ui.health

data class HeartRateAnalysisUiState(
    val score: Int? = null,
    val progress: Float = 0f,
    val averageBpm: Int? = null,
    val averageText: String = "--",
    val maxText: String = "--",
    val minText: String = "--",
    val hasData: Boolean = false,
    val suggestionText: String = "__no_analysis__"
)
