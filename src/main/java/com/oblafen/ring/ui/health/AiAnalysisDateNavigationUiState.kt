/*
 * Holds the chosen date key and whether moving to a later date is allowed.
 */
package com.oblafen.ring.ui.health

data class AiAnalysisDateNavigationUiState(
    val selectedDateKey: String,
    val canGoNext: Boolean
)
