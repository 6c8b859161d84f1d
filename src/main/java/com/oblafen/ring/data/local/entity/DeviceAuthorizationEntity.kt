package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 设备品牌/门店授权信息本地存储（按 MAC 缓存）
 * The MAC address is the key, so each device has one cached row; brand and store may be null.
 */
@Entity(tableName = "device_authorization")
data class DeviceAuthorizationEntity(
    @PrimaryKey
    val macAddress: String,
    val brandId: String?,
    val brandName: String?,
    val storeId: String?,
    val storeName: String?,
    val createdAt: Long,
    val updatedAt: Long
)
