package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The first index fits finding an aggregate's rows per event type; the second fits scanning one
 * state by retry time.
 */
@Entity(
    tableName = "cloud_outbox",
    indices = [
        Index(value = ["eventType", "aggregateId"]),
        Index(value = ["state", "nextRetryAt"])
    ]
)
data class CloudOutboxEntity(
    @PrimaryKey val id: String,
    val eventType: String,
    val aggregateId: String?,
    val sourceUpdatedAt: Long,
    val state: Int,
    val attemptCount: Int,
    val nextRetryAt: Long,
    val lastErrorCode: String?,
    val payloadJson: String?,
    val createdAt: Long,
    val updatedAt: Long
)
