/*
 * Room entity for per-day temperature summaries, storing average, maximum, minimum and count for
 * one user, device and dateKey.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows at most one row per userId, deviceId and dateKey.
 */
@Entity(
    tableName = "temperature_daily_summary",
    indices = [
        Index(value = ["userId", "deviceId", "dateKey"], unique = true)
    ]
)
data class TemperatureDailySummaryEntity(
    @PrimaryKey val localId: String,
    val userId: Long,
    val deviceId: String,
    val dateKey: String,
    val avgTemperature: Float,
    val maxTemperature: Float,
    val minTemperature: Float,
    val count: Int,
    val uploadStatus: Int,
    val createdAt: Long,
    val updatedAt: Long
)
