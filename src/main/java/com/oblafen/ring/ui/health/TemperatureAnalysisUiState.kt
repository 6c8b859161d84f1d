package com.oblafen.ring.ui.health

/**
 * UI state for temperature analysis; its defaults, dash texts with hasData false, describe the
 * no-data screen.
 */
data class TemperatureAnalysisUiState(
    val score: Int? = null,
    val progress: Float = 0f,
    val averageText: String = "--",
    val maxText: String = "--",
    val minText: String = "--",
    val hasData: Boolean = false,
    val suggestionText: String = "__no_analysis__",
)
