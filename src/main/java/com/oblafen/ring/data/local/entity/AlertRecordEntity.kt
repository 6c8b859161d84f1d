package com.oblafen.ring.data.local.entity

/**
 * A new record defaults to id 0, status "active" and zero notifications.
 */
data class AlertRecordEntity(
    val id: Long = 0,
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
