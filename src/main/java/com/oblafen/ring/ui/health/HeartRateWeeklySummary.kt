/*
 * Holds one period's heart rate statistics with its bounds and label, and each bpm value may be
 * null.
 */
package com.oblafen.ring.ui.health

internal data class HeartRateWeeklySummary(
    val startTime: Long,
    val endTime: Long,
    val label: String,
    val avgBpm: Int?,
    val awakeAvgBpm: Int?,
    val maxBpm: Int?,
    val minBpm: Int?,
    val restingBpm: Int?,
    val count: Int
)
