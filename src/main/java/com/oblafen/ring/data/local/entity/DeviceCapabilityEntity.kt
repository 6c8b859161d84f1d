package com.oblafen.ring.data.local.entity

/**
 * Only ids, functionKey, state and timestamps must be passed; other fields default to null.
 */
data class DeviceCapabilityEntity(
    val id: String,
    val deviceId: String,
    val functionKey: String,
    val state: String,
    val detectedAt: Long? = null,
    val sdkType: String? = null,
    val errorMessage: String? = null,
    val createdAt: Long,
    val updatedAt: Long
)
