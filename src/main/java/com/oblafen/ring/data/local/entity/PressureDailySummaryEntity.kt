package com.oblafen.ring.data.local.entity

/**
 * Data class equality includes createdAt and updatedAt, not only dateKey.
 */
data class PressureDailySummaryEntity(
    val localId: String,

    val userId: Long,

    val deviceId: String,

    val dateKey: String,

    val avgPressure: Float,

    val maxPressure: Float,

    val minPressure: Float,

    val count: Int,

    val uploadStatus: Int,

    val createdAt: Long,

    val updatedAt: Long
)
