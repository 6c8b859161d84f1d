/*
 * Room entity for single temperature readings with user, device, timestamp, mode, source and
 * upload status.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One index serves queries on userId and deviceId with timestamp; the other serves filtering by
 * uploadStatus.
 */
@Entity(
    tableName = "temperature_record",
    indices = [
        Index(value = ["userId", "deviceId", "timestamp"]),
        Index(value = ["uploadStatus"])
    ]
)
data class TemperatureEntity(
    @PrimaryKey val localId: String,
    val sdkRecordId: String? = null,
    val userId: Long,
    val deviceId: String,
    val timestamp: Long,
    val temperature: Float,
    val measureMode: Int,
    val source: String,
    val uploadStatus: Int = 0,
    val createdAt: Long,
    val updatedAt: Long
)
