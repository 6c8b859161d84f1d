package com.oblafen.ring.ui.health

/**
 * A time window's label, sample count and nullable average, maximum and minimum.
 */
internal data class HrvWeeklySummary(
    val startTime: Long,
    val endTime: Long,
    val label: String,
    val avgHrv: Int?,
    val maxHrv: Int?,
    val minHrv: Int?,
    val count: Int
)
