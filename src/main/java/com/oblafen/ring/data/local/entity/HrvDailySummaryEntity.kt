/*
 * Room table of daily HRV summaries, holding average, max and min HRV with a sample count for each
 * user and device.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index permits one row per user, device and day key.
 */
@Entity(
    tableName = "hrv_daily_summary",
    indices = [
        Index(value = ["userId", "deviceId", "dateKey"], unique = true)
    ]
)
data class HrvDailySummaryEntity(
    @PrimaryKey val localId: String,
    val userId: Long,
    val deviceId: String,
    val dateKey: String,
    val avgHrv: Int,
    val maxHrv: Int,
    val minHrv: Int,
    val count: Int,
    val uploadStatus: Int,
    val createdAt: Long,
    val updatedAt: Long
)
