/*
 * Room entity storing one total-cholesterol reading per user, device and timestamp, with its
 * source, mode and upload marker.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique userId, deviceId and timestamp triple lets each reading be stored once, so a repeat
 * insert conflicts.
 */
@Entity(
    tableName = "blood_lipid_record",
    indices = [
        Index(value = ["userId", "deviceId", "timestamp"], unique = true),
        Index(value = ["uploadStatus"])
    ]
)
data class BloodLipidEntity(
    @PrimaryKey val localId: String,
    val sdkRecordId: String? = null,
    val userId: Long,
    val deviceId: String,
    val timestamp: Long,
    val totalCholesterolMmol: Double,
    val status: String,
    val measureMode: Int,
    val source: String,
    val uploadStatus: Int = 0,
    val createdAt: Long,
    val updatedAt: Long
)
