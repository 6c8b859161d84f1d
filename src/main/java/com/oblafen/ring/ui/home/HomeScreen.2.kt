package com.oblafen.ring.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.oblafen.ring.R

/**
 * Composable only because stringResource needs the current composition.
 */
@Composable
private fun validHomeAiInsightText(raw: String): String? {
    val noAnalysisToken = stringResource(R.string.home_ai_no_analysis_result)
    val noDataLabel = stringResource(R.string.common_no_data)
    val trimmed = raw.trim()
    // Null when blank or any placeholder; otherwise the trimmed text.
    return trimmed.takeIf { it.isNotEmpty() && it != "__no_analysis__" && it != noAnalysisToken && it != noDataLabel }
}
