/*
 * Holds one chart sample: its timestamp, plotted value and display label.
 */
package com.oblafen.ring.ui.health

internal data class PressureChartPoint(
    val timestamp: Long,
    val value: Float,
    val label: String,
)
