package com.oblafen.ring.data.local.entity

/**
 * Uric acid value is held in micromoles; sdkRecordId may be null.
 */
data class UricAcidEntity(
    val localId: String,
    val sdkRecordId: String?,
    val userId: Long,
    val deviceId: String,
    val timestamp: Long,
    val uricAcidUmol: Double,
    val status: String,
    val measureMode: Int,
    val source: String,
    val uploadStatus: Int,
    val createdAt: Long,
    val updatedAt: Long
)
