/*
 * Defines the Room table for timed sleep stage intervals, each linked to a session by
 * sessionLocalId.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 睡眠分期实体类
 * 
 * 存储睡眠记录的分期数据
 */
@Entity(
    tableName = "sleep_stage",
    indices = [
        Index(value = ["userId", "deviceId", "sessionLocalId"]),
        Index(value = ["userId", "deviceId", "startTime"]),
        Index(value = ["userId", "deviceId", "sleepDate"])
    ]
)
/**
 * sessionLocalId is indexed but not declared as a foreign key, so Room does not remove stages when
 * their session is deleted.
 */
data class SleepStageEntity(
    @PrimaryKey val localId: String,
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
