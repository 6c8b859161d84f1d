/*
 * Room table of single heart-rate readings, each with its bpm, timestamp, measure mode and source.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Both indexes are non-unique, so repeated timestamps are stored; they serve time-range and
 * upload-status lookups.
 */
@Entity(
    tableName = "heart_rate_record",
    indices = [
        Index(value = ["userId", "deviceId", "timestamp"]),
        Index(value = ["uploadStatus"])
    ]
)
data class HeartRateEntity(
    @PrimaryKey val localId: String,
    val sdkRecordId: String? = null,
    val userId: Long,
    val deviceId: String,
    val timestamp: Long,
    val bpm: Int,
    val measureMode: Int,
    val source: String,
    val uploadStatus: Int = 0,
    val createdAt: Long,
    val updatedAt: Long
)
