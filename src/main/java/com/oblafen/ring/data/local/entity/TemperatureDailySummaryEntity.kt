package com.oblafen.ring.data.local.entity

/**
 * Every field is non-null; each instance carries avg, max, min and count for one dateKey.
 */
data class TemperatureDailySummaryEntity(
    val localId: String,
    val userId: Long,
    val deviceId: String,
    val dateKey: String,
    val avgTemperature: Float,
    val maxTemperature: Float,
    val minTemperature: Float,
    val count: Int,
    val uploadStatus: Int,
    val createdAt: Long,
    val updatedAt: Long
)
