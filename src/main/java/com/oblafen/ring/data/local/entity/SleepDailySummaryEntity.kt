package com.oblafen.ring.data.local.entity

/**
 * 每日睡眠汇总实体类
 */
data class SleepDailySummaryEntity(
    val localId: String,
    val userId: Long,
    val deviceId: String,
    val dateKey: String,
    val totalMinutes: Int,
    val deepMinutes: Int,
    val lightMinutes: Int,
    val remMinutes: Int,
    val awakeMinutes: Int,
    val sessionCount: Int,
    val uploadStatus: Int,
    val createdAt: Long,
    val updatedAt: Long
)
