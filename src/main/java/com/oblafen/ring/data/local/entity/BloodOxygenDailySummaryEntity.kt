/*
 * Room table of per-day SpO2 summaries, holding the average, maximum and minimum readings and
 * their count.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index rejects a second row for the same user, device and day.
 */
@Entity(
    tableName = "blood_oxygen_daily_summary",
    indices = [
        Index(value = ["userId", "deviceId", "dateKey"], unique = true)
    ]
)
data class BloodOxygenDailySummaryEntity(
    @PrimaryKey val localId: String,
    val userId: Long,
    val deviceId: String,
    val dateKey: String,
    val avgSpo2: Int,
    val maxSpo2: Int,
    val minSpo2: Int,
    val count: Int,
    val uploadStatus: Int,
    val createdAt: Long,
    val updatedAt: Long
)
