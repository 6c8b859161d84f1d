/*
 * Defines a Room table holding one aggregated pressure row per user, device and date key, with
 * average, maximum, minimum and sample count.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * This unique index makes a second row for the same user, device and dateKey a conflict, even when
 * its localId differs.
 */
@Entity(
    tableName = "pressure_daily_summary",
    indices = [
        Index(value = ["userId", "deviceId", "dateKey"], unique = true)
    ]
)
data class PressureDailySummaryEntity(
    @PrimaryKey val localId: String,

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
