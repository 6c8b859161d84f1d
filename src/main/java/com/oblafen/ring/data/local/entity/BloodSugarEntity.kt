package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Keyed like the blood pressure table. The status defaults to "unknown" in Kotlin; the column
 * itself has no SQL default.
 */
@Entity(
    tableName = "blood_sugar_record",
    indices = [
        Index(value = ["userId", "deviceId", "timestamp"]),
        Index(value = ["uploadStatus"])
    ]
)
data class BloodSugarEntity(
    @PrimaryKey val localId: String,
    val sdkRecordId: String? = null,
    val userId: Long,
    val deviceId: String,
    val timestamp: Long,
    val bloodSugarMgDl: Int,
    val bloodSugarMmol: Float,
    val bloodSugarStatus: String = "unknown",
    val measureMode: Int,
    val source: String,
    val uploadStatus: Int = 0,
    val createdAt: Long,
    val updatedAt: Long
)
