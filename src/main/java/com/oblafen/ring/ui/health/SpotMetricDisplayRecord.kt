package com.oblafen.ring.ui.health

/**
 * Holds one spot measurement's timestamp, status text, integer measure mode and source string.
 */
internal data class SpotMetricDisplayRecord(
    val timestamp: Long,
    val status: String,
    val measureMode: Int,
    val source: String,
)
