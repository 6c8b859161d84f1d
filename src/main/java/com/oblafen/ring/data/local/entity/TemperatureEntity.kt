package com.oblafen.ring.data.local.entity

/**
 * localId is always required, while sdkRecordId may be null when no SDK record id exists.
 */
data class TemperatureEntity(
    val localId: String,
    val sdkRecordId: String?,
    val userId: Long,
    val deviceId: String,
    val timestamp: Long,
    val temperature: Float,
    val measureMode: Int,
    val source: String,
    val uploadStatus: Int,
    val createdAt: Long,
    val updatedAt: Long
)
