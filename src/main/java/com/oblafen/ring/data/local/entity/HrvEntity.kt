/*
 * Defines the Room table of single HRV readings per user and device. Each row is keyed by a
 * caller-supplied string id and carries an upload status that starts at 0.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Neither index is unique, so rows may repeat a user, device and timestamp.
 */
@Entity(
    tableName = "hrv_record",
    indices = [
        Index(value = ["userId", "deviceId", "timestamp"]),
        Index(value = ["uploadStatus"])
    ]
)
data class HrvEntity(
    @PrimaryKey val localId: String,

    val sdkRecordId: String? = null,

    val userId: Long,

    val deviceId: String,

    val timestamp: Long,

    val hrvValue: Int,

    val cvrrValue: Int?,

    val measureMode: Int,

    val source: String,

    val uploadStatus: Int = 0,

    val createdAt: Long,

    val updatedAt: Long
)
