/*
 * Room entity for one timed activity record per user and device, indexed for reads by device and
 * startTime, and by uploadStatus.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "activity_record",
    indices = [
        Index(value = ["userId", "deviceId", "startTime"]),
        Index(value = ["uploadStatus"])
    ]
)
/**
 * Only localId is the key, and no unique index stops repeated sdkRecordId values.
 */
data class ActivityRecordEntity(@PrimaryKey val localId: String, val sdkRecordId: String? = null, val userId: Long, val deviceId: String, val startTime: Long, val endTime: Long, val steps: Int, val distanceMeters: Int, val caloriesKcal: Int, val source: String, val uploadStatus: Int = 0, val createdAt: Long, val updatedAt: Long)
