/*
 * Room entity for the sync_task table: one row per recordType, with retry counters, timestamps and
 * the last error.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index leads with status, so it also serves filters on status alone.
 */
@Entity(
    tableName = "sync_task",
    indices = [
        Index(value = ["status", "nextRetryAt"])
    ]
)
data class SyncTaskEntity(
    @PrimaryKey val recordType: String,
    val latestRecordLocalId: String?,
    val status: Int,
    val retryCount: Int = 0,
    val maxRetries: Int = 5,
    val nextRetryAt: Long?,
    val lastError: String?,
    val createdAt: Long,
    val updatedAt: Long
)
