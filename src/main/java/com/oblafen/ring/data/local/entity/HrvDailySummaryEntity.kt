package com.oblafen.ring.data.local.entity

/**
 * Unlike the heart-rate summary, this holds no latest or resting value.
 */
data class HrvDailySummaryEntity(
    val localId: String,
    val userId: Long,
    val deviceId: String,
    val dateKey: String,
    val avgHrv: Int,
    val maxHrv: Int,
    val minHrv: Int,
    val count: Int,
    val uploadStatus: Int,
    val createdAt: Long,
    val updatedAt: Long
)
