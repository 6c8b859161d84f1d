/*
 * Room table of single SpO2 readings, one row per measurement.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Both indexes are non-unique, so several readings may share a user, device and timestamp.
 */
@Entity(
    tableName = "blood_oxygen_record",
    indices = [
        Index(value = ["userId", "deviceId", "timestamp"]),
        Index(value = ["uploadStatus"])
    ]
)
data class BloodOxygenEntity(
    @PrimaryKey val localId: String,
    val sdkRecordId: String? = null,
    val userId: Long,
    val deviceId: String,
    val timestamp: Long,
    val spo2: Int,
    val measureMode: Int,
    val source: String,
    val uploadStatus: Int = 0,
    val createdAt: Long,
    val updatedAt: Long
)
