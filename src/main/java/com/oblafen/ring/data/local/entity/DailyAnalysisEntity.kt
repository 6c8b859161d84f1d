package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows one row per user, metric type and date, so a second insert for the same
 * three values hits the constraint. An id of 0 lets Room generate the key on insert.
 */
@Entity(
    tableName = "daily_health_analysis",
    indices = [
        Index(value = ["userId", "metricType", "analysisDate"], unique = true),
        Index(value = ["uploadStatus"])
    ]
)
data class DailyAnalysisEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val userId: String,
    val deviceId: String?,              // 设备MAC地址
    val metricType: String,             // 指标类型
    val analysisDate: String,           // 分析日期
    val score: Int = 0,                 // 评分
    val status: String,                 // 状态
    val resultJson: String,             // 分析结果 JSON
    val uploadStatus: Int = 0,          // 上传状态
    val createdAt: Long? = null,
    val updatedAt: Long? = null
)
