/*
 * Defines a Room table of single pressure readings per user and device, each carrying load, HRV,
 * body, sympathetic, SDNN and oxygen-intake values plus an upload status starting at 0.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * These indices match those of hrv_record and are not unique.
 */
@Entity(
    tableName = "pressure_record",
    indices = [
        Index(value = ["userId", "deviceId", "timestamp"]),
        Index(value = ["uploadStatus"])
    ]
)
/**
 * Here hrvValue is a non-null Float, while HrvEntity stores an Int, so copying values between the
 * tables needs a numeric conversion.
 */
data class PressureEntity(
    @PrimaryKey val localId: String,

    val sdkRecordId: String? = null,

    val userId: Long,

    val deviceId: String,

    val timestamp: Long,

    val pressureValue: Float,

    val loadIndex: Float,

    val hrvValue: Float,

    val bodyIndex: Float,

    val sympatheticIndex: Float,

    val sdnn: Int,

    val maximalOxygenIntake: Int,

    val measureMode: Int,

    val source: String,

    val uploadStatus: Int = 0,

    val createdAt: Long,

    val updatedAt: Long
)
