package com.oblafen.ring.data.local.entity

/**
 * Data class equality compares all fields, including updatedAt and uploadStatus.
 */
data class BloodOxygenDailySummaryEntity(
    val localId: String,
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
