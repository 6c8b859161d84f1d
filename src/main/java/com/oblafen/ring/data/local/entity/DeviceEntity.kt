/*
 * Stores one ring device per row in the Room table device: its ids, hardware details, battery
 * level, binding flags, and connect, disconnect and sync times.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique pair stops one user from holding two rows with the same MAC address, though different
 * users may share a MAC.
 */
@Entity(
    tableName = "device",
    indices = [
        Index(value = ["userId", "macAddress"], unique = true),
        Index(value = ["userId", "isAutoConnectTarget"]),
        Index(value = ["serverDeviceId"])
    ]
)
data class DeviceEntity(
    @PrimaryKey val deviceId: String,
    val userId: Long,
    val macAddress: String,
    val name: String?,
    val model: String?,
    val brandName: String?,
    val firmwareVersion: String?,
    val hardwareVersion: String?,
    val batteryPercent: Int?,
    val sdkDeviceId: Int?,
    val isBound: Boolean,
    val isAutoConnectTarget: Boolean,
    val lastConnectedAt: Long?,
    val lastDisconnectedAt: Long?,
    val lastDisconnectReason: String?,
    val lastSyncAt: Long?,
    val serverDeviceId: String?,
    val cloudBindingStatus: Int,
    val createdAt: Long,
    val updatedAt: Long
)
