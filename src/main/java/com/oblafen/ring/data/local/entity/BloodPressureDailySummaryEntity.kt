/*
 * Room table of per-day blood-pressure summaries, keeping the average, maximum and minimum of both
 * systolic and diastolic values plus the reading count.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows only one row per user, device and day.
 */
@Entity(
    tableName = "blood_pressure_daily_summary",
    indices = [
        Index(value = ["userId", "deviceId", "dateKey"], unique = true)
    ]
)
data class BloodPressureDailySummaryEntity(
    @PrimaryKey val localId: String,
    val userId: Long,
    val deviceId: String,
    val dateKey: String,
    val avgSystolic: Int,
    val maxSystolic: Int,
    val minSystolic: Int,
    val avgDiastolic: Int,
    val maxDiastolic: Int,
    val minDiastolic: Int,
    val count: Int,
    val uploadStatus: Int,
    val createdAt: Long,
    val updatedAt: Long
)
