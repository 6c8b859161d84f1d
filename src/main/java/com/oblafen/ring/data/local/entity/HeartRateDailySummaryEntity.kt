package com.oblafen.ring.data.local.entity

/**
 * Data class, so equality compares every field, including uploadStatus and both timestamps.
 */
data class HeartRateDailySummaryEntity(
    val localId: String,
    val userId: Long,
    val deviceId: String,
    val dateKey: String,
    val latestBpm: Int,
    val avgBpm: Int,
    val maxBpm: Int,
    val minBpm: Int,
    val awakeAvgBpm: Int,
    val restingBpm: Int,
    val count: Int,
    val uploadStatus: Int,
    val createdAt: Long,
    val updatedAt: Long
)
