/*
 * One chart sample: a timestamp, an integer value and its text label; the touch handler compares
 * timestamps to pick the nearest sample.
 */
package com.oblafen.ring.ui.health

internal data class HrvChartPoint(
    val timestamp: Long,
    val value: Int,
    val label: String
)
