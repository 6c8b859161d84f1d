/*
 * Pairs a row label and its display width with that row's blood sugar status counts.
 */
package com.oblafen.ring.ui.health

import androidx.compose.ui.unit.Dp

data class BloodSugarDistributionRow(
    val label: String,
    val counts: BloodSugarStatusCounts,
    val labelWidth: Dp,
)
