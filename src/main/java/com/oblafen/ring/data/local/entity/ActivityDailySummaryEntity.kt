/*
 * Room entity for the per-day activity totals of one user and device, keyed by a separate localId
 * string.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One row per userId, deviceId and dateKey (unique index).
 */
@Entity(
    tableName = "activity_daily_summary",
    indices = [
        Index(value = ["userId", "deviceId", "dateKey"], unique = true),
        Index(value = ["userId", "dateKey"])
    ]
)
/**
 * The non-unique userId and dateKey index covers filters on user and day without a deviceId.
 */
data class ActivityDailySummaryEntity(@PrimaryKey val localId: String, val userId: Long, val deviceId: String, val dateKey: String, val totalSteps: Int, val totalDistance: Int, val totalCalories: Int, val uploadStatus: Int, val createdAt: Long, val updatedAt: Long)
