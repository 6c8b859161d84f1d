package com.oblafen.ring.data.local.entity

/**
 * Only sdkRecordId is nullable; hrvValue here is Float, unlike the Int in HrvEntity.
 */
data class PressureEntity(
    val localId: String,

    val sdkRecordId: String?,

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

    val uploadStatus: Int,

    val createdAt: Long,

    val updatedAt: Long
)
