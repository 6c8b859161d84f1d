package com.oblafen.ring.data.local.entity

/**
 * sdkRecordId may be null; equality still compares it like other fields.
 */
data class BloodOxygenEntity(
    val localId: String,
    val sdkRecordId: String?,
    val userId: Long,
    val deviceId: String,
    val timestamp: Long,
    val spo2: Int,
    val measureMode: Int,
    val source: String,
    val uploadStatus: Int,
    val createdAt: Long,
    val updatedAt: Long
)
