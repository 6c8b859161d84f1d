/*
 * Defines a Room table of per-device capability states, with optional detection time, SDK type and
 * error text, plus creation and update timestamps.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "device_capability",
    indices = [
        Index(value = ["deviceId", "functionKey"], unique = true)
    ]
)
data class DeviceCapabilityEntity(
    @PrimaryKey val id: String,
    val deviceId: String,
    val functionKey: String,
    val state: String,
    val detectedAt: Long? = null,
    val sdkType: String? = null,
    val errorMessage: String? = null,
    val createdAt: Long,
    val updatedAt: Long
)
