/*
 * Defines the Room table holding one sleep summary row per user, device and dateKey; the unique
 * composite index makes a second row with the same three values conflict on insert.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 每日睡眠汇总实体类
 */
@Entity(
    tableName = "sleep_daily_summary",
    indices = [
        Index(value = ["userId", "deviceId", "dateKey"], unique = true)
    ]
)
/**
 * Rows are keyed by localId, while the index also keeps the userId, deviceId and dateKey triple
 * unique.
 */
data class SleepDailySummaryEntity(
    @PrimaryKey val localId: String,
    val userId: Long,
    val deviceId: String,
    val dateKey: String,
    val totalMinutes: Int,
    val deepMinutes: Int,
    val lightMinutes: Int,
    val remMinutes: Int,
    val awakeMinutes: Int,
    val sessionCount: Int,
    val uploadStatus: Int,
    val createdAt: Long,
    val updatedAt: Long
)
