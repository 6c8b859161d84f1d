package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The key is id; a unique index on deviceId plus dataType keeps one row per data type per device.
 */
@Entity(
    tableName = "data_sync_record",
    indices = [
        Index(value = ["deviceId", "dataType"], unique = true)
    ]
)
data class DataSyncRecordEntity(
    @PrimaryKey val id: String,
    val deviceId: String,
    val dataType: String, // 数据类型
    
    // 最近一次尝试同步时间
    val lastAttemptAt: Long? = null,
    // 最近一次完成时间（无论成功失败）
    val lastFinishedAt: Long? = null,
    // 最近一次成功时间
    val lastSuccessAt: Long? = null,
    // 设备返回的最新数据时间（若无则为空）
    val lastDeviceRecordAt: Long? = null,
    // 最近一次同步条数
    val lastRecordCount: Int = 0,
    // 最近一次错误信息
    val lastError: String? = null,
    
    // 同步统计
    val totalAttempts: Int = 0,
    val totalSuccess: Int = 0,
    
    // 创建和更新时间
    val createdAt: Long,
    val updatedAt: Long
)
