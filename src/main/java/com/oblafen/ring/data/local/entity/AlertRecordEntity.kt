/*
 * Room entity keeping one alert-tracking row per user and rule, with last notify time, notify
 * count, status and an upload marker.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique userId and ruleKey pair allows at most one row per user and rule, so a repeat insert
 * of that pair conflicts.
 */
@Entity(
    tableName = "health_alert_record",
    indices = [
        Index(value = ["userId", "ruleKey"], unique = true),
        Index(value = ["uploadStatus"])
    ]
)
data class AlertRecordEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val userId: String,
    val deviceId: String?,
    val ruleKey: String,
    val metricType: String,
    val lastNotifyTime: Long?,
    val notifyCount: Int = 0,
    val status: String = "active",
    val uploadStatus: Int = 0,
    val createdAt: Long? = null,
    val updatedAt: Long? = null
)
