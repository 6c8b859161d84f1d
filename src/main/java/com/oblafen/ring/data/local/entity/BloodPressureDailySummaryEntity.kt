package com.oblafen.ring.data.local.entity

/**
 * Systolic and diastolic stats are separate; data class equality compares every field.
 */
data class BloodPressureDailySummaryEntity(
    val localId: String,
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
