/*
 * Room table of daily heart-rate summaries, holding latest, average, extreme, awake and resting
 * bpm with a sample count.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows one row per user, device and day key, so a repeat insert for that triple
 * conflicts.
 */
@Entity(
    tableName = "heart_rate_daily_summary",
    indices = [
        Index(value = ["userId", "deviceId", "dateKey"], unique = true)
    ]
)
data class HeartRateDailySummaryEntity(
    @PrimaryKey val localId: String,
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
