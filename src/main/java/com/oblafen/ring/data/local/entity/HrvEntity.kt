package com.oblafen.ring.data.local.entity

/**
 * Equality covers every field; only sdkRecordId and cvrrValue may be null.
 */
data class HrvEntity(
    val localId: String,

    val sdkRecordId: String?,

    val userId: Long,

    val deviceId: String,

    val timestamp: Long,

    val hrvValue: Int,

    val cvrrValue: Int?,

    val measureMode: Int,

    val source: String,

    val uploadStatus: Int,

    val createdAt: Long,

    val updatedAt: Long
)
