/*
 * One chart point: a bpm reading, its timestamp and a text label.
 */
package com.oblafen.ring.ui.health

internal data class HeartRateChartPoint(
    val timestamp: Long,
    val bpm: Int,
    val label: String
)
