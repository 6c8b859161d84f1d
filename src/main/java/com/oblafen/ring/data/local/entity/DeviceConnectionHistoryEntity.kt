/*
 * Defines a Room table logging each device connection for a user, with its MAC address, result
 * code, reconnect attempt count and optional disconnect details.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "device_connection_history",
    indices = [
        Index(value = ["userId", "deviceId", "connectedAt"]),
        Index(value = ["deviceId", "disconnectedAt"])
    ]
)
data class DeviceConnectionHistoryEntity(
    @PrimaryKey val id: String,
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
