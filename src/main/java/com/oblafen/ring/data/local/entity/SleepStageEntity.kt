package com.oblafen.ring.data.local.entity

/**
 * 睡眠分期实体类
 * 
 * 存储睡眠记录的分期数据
 */
data class SleepStageEntity(
    val localId: String,
    val sessionLocalId: String,
    val userId: Long,
    val deviceId: String,
    val stageType: Int,
    val startTime: Long,
    val endTime: Long,
    val durationMinutes: Int,
    /** 所属日期 */
    val sleepDate: String = ""
)
