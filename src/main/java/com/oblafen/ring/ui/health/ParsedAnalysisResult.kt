package com.oblafen.ring.ui.health

/**
 * Holds an analysis summary and a suggestion; either one may be null.
 */
internal data class ParsedAnalysisResult(
    val summary: String?,
    val suggestion: String?,
)
