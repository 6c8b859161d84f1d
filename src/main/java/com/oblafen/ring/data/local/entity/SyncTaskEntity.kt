package com.oblafen.ring.data.local.entity

/**
 * retryCount starts at 0 and maxRetries at 5 unless the caller passes other values.
 */
data class SyncTaskEntity(
    val recordType: String,
    val latestRecordLocalId: String?,
    val status: Int,
    val retryCount: Int = 0,
    val maxRetries: Int = 5,
    val nextRetryAt: Long?,
    val lastError: String?,
    val createdAt: Long,
    val updatedAt: Long
)
