package com.oblafen.ring.data.local.entity

/**
 * Cholesterol is held in mmol; localId is required, while sdkRecordId may be null.
 */
data class BloodLipidEntity(
    val localId: String,
    val sdkRecordId: String?,
    val userId: Long,
    val deviceId: String,
    val timestamp: Long,
    val totalCholesterolMmol: Double,
    val status: String,
    val measureMode: Int,
    val source: String,
    val uploadStatus: Int,
    val createdAt: Long,
    val updatedAt: Long
)
