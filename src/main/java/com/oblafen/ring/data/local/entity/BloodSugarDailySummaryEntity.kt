/*
 * Room entity holding one per-day blood sugar summary: glucose statistics in mmol, reading counts,
 * gaps, classification strings and upload bookkeeping for a user and device on a date key.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows one row per user, device and date key, so a second row for the same
 * triple with a different localId violates it.
 */
@Entity(
    tableName = "blood_sugar_daily_summary",
    indices = [
        Index(value = ["userId", "deviceId", "dateKey"], unique = true)
    ]
)
/**
 * When only count is passed, totalCount and validCount copy it (count 5 gives 5 and 5), while
 * classification fields stay zero and the level stays "insufficient".
 */
data class BloodSugarDailySummaryEntity(
    @PrimaryKey val localId: String,
    val userId: Long,
    val deviceId: String,
    val dateKey: String,
    val avgMmol: Float,
    val maxMmol: Float,
    val minMmol: Float,
    val count: Int,
    val totalCount: Int = count,
    val validCount: Int = count,
    val normalCount: Int = 0,
    val highCount: Int = 0,
    val lowCount: Int = 0,
    val normalRatio: Float = 0f,
    val highRatio: Float = 0f,
    val lowRatio: Float = 0f,
    val expectedCount: Int = 0,
    val dataCompleteness: Float = 0f,
    val validCoverageMinutes: Int = 0,
    val maxGapMinutes: Int = 0,
    val gapCount: Int = 0,
    val maxContinuousHighCount: Int = 0,
    val maxContinuousLowCount: Int = 0,
    val maxContinuousNormalCount: Int = 0,
    val nightLowCount: Int = 0,
    val morningHighCount: Int = 0,
    val afternoonHighCount: Int = 0,
    val eveningHighCount: Int = 0,
    val bloodSugarLevel: String = "insufficient",
    val trendType: String = "unknown",
    val fluctuationLevel: String = "unknown",
    val primaryReasonCode: String? = null,
    val reasonCodes: String? = null,
    val suggestionCode: String? = null,
    val isFinal: Boolean = false,
    val algorithmVersion: String = "1.0.0",
    val sourceUpdatedAt: Long? = null,
    val calculatedAt: Long = 0L,
    val uploadStatus: Int,
    val createdAt: Long,
    val updatedAt: Long
)
