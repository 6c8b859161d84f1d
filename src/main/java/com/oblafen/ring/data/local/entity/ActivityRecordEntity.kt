package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "activity_records",
    indices = [Index("userId"), Index("startTime"), Index("uploadStatus")]
)
/**
 * Only localId is unique, so a repeated or null sdkRecordId is never rejected.
 */
data class ActivityRecordEntity(@PrimaryKey val localId: String, val sdkRecordId: String?, val userId: Long, val deviceId: String, val startTime: Long, val endTime: Long, val steps: Int, val distanceMeters: Int, val caloriesKcal: Int, val source: String, val uploadStatus: Int, val createdAt: Long, val updatedAt: Long)
