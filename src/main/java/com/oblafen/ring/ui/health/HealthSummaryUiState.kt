/*
 * Immutable summary state whose defaults give no score, zero progress, no hearts, empty status,
 * and the same marker for both texts.
 */
package com.oblafen.ring.ui.health

data class HealthSummaryUiState(
    val score: Int? = null,
    val progress: Float = 0f,
    val filledHearts: Int = 0,
    val statusText: String = "",
    val summaryText: String = "__no_analysis__",
    val suggestionText: String = "__no_analysis__"
)
