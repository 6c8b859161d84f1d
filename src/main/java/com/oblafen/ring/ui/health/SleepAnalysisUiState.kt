/*
 * Holds sleep analysis display values; the defaults describe the state before any data is present.
 */
package com.oblafen.ring.ui.health

data class SleepAnalysisUiState(
    val score: Int? = null,
    val progress: Float = 0f,
    val durationText: String = "--",
    val startText: String = "--",
    val hasData: Boolean = false,
    val suggestionText: String = "__no_analysis__",
)
