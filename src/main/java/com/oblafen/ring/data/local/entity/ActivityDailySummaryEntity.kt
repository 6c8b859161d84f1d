package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "activity_daily_summary",
    indices = [Index("userId"), Index("dateKey")]
)
/**
 * Only localId is unique, so nothing stops duplicate rows for one userId and dateKey.
 */
data class ActivityDailySummaryEntity(@PrimaryKey val localId: String, val userId: Long, val deviceId: String, val dateKey: String, val totalSteps: Int, val totalDistance: Int, val totalCalories: Int, val uploadStatus: Int, val createdAt: Long, val updatedAt: Long)
