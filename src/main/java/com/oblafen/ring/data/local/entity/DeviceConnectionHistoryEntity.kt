package com.oblafen.ring.data.local.entity

/**
 * Every field must be passed; disconnectedAt, disconnectReason and appSessionId accept null.
 */
data class DeviceConnectionHistoryEntity(
    val id: String,
    val userId: Long,
    val deviceId: String,
    val macAddress: String,
    val connectedAt: Long,
    val disconnectedAt: Long?,
    val disconnectReason: String?,
    val connectionResult: Int,
    val reconnectAttempt: Int,
    val appSessionId: String?,
    val createdAt: Long,
    val updatedAt: Long
)
