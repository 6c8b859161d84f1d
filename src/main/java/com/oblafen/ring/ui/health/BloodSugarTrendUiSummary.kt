/*
 * Bundles display-ready trend text and colour with the valid reading count and completeness
 * percentage.
 */
package com.oblafen.ring.ui.health

import androidx.compose.ui.graphics.Color

internal data class BloodSugarTrendUiSummary(
    val levelText: String,
    val levelColor: Color,
    val trendText: String,
    val reasonTrendType: String?,
    val reasonText: String,
    val validCount: Int,
    val completenessPercent: Int,
)
