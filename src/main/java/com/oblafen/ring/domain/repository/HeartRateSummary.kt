/*
 * Groups four nullable Int heart-rate values; any of them may be null.
 */
package com.oblafen.ring.domain.repository

data class HeartRateSummary(
    val latestBpm: Int?,
    val maxBpm: Int?,
    val awakeAvgBpm: Int?,
    val restingBpm: Int?
)
