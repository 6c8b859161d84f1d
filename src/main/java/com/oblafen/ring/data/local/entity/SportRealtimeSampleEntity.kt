/*
 * Room entity for one time bucket of realtime sport data within a session, holding per-bucket
 * step, calorie and distance deltas, the raw counter readings at the bucket's start and end, and
 * nullable vital-sign averages.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows at most one row per session and bucket start time. The named composite
 * index covers queries filtered by user, device, upload status and session, ordered by bucket
 * time.
 */
@Entity(
    tableName = "sport_realtime_sample",
    indices = [
        Index(value = ["sessionId", "bucketStartTime"], unique = true),
        Index(value = ["deviceId", "bucketStartTime"]),
        Index(value = ["sportType", "bucketStartTime"]),
        Index(value = ["userId", "deviceId", "uploadStatus", "sessionId", "bucketStartTime"], name = "index_sport_realtime_cloud_pending")
    ]
)
/**
 * uploadStatus is 0 unless the caller sets it.
 */
data class SportRealtimeSampleEntity(
    @PrimaryKey val localId: String,
    val userId: Long,
    val deviceId: String,
    val sessionId: String,
    val sportType: String,
    val sdkSportType: Int,
    val bucketStartTime: Long,
    val bucketEndTime: Long,
    val sampleCount: Int,
    val heartRateAvg: Int?,
    val heartRateMin: Int?,
    val heartRateMax: Int?,
    val stepDelta: Int,
    val calorieDelta: Int,
    val distanceDelta: Int,
    val rawStepStart: Int?,
    val rawStepEnd: Int?,
    val rawCalorieStart: Int?,
    val rawCalorieEnd: Int?,
    val rawDistanceStart: Int?,
    val rawDistanceEnd: Int?,
    val recordTimeStart: Int?,
    val recordTimeEnd: Int?,
    val bloodOxygenAvg: Int?,
    val sbpAvg: Int?,
    val dbpAvg: Int?,
    val respirationRateAvg: Int?,
    val tempAvg: Float?,
    val ppiAvg: Int?,
    val vo2maxAvg: Int?,
    val createdAt: Long,
    val updatedAt: Long,
    val uploadStatus: Int = 0
)
