/*
 * Holds whether AI analysis is shown and whether a connect action appears.
 */
package com.oblafen.ring.ui.home

data class AiAnalysisAccessState(
    val isVisible: Boolean,
    val showsConnectAction: Boolean,
)
