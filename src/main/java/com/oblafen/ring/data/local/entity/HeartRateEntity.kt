package com.oblafen.ring.data.local.entity

/**
 * sdkRecordId is nullable; every other field, including localId, must be supplied.
 */
data class HeartRateEntity(
    val localId: String,
    val sdkRecordId: String?,
    val userId: Long,
    val deviceId: String,
    val timestamp: Long,
    val bpm: Int,
    val measureMode: Int,
    val source: String,
    val uploadStatus: Int,
    val createdAt: Long,
    val updatedAt: Long
)
