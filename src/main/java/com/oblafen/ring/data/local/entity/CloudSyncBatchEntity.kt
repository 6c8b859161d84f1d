/*
 * Room row for one batch of records queued for cloud upload, tracking its state, attempt count,
 * next retry time and last HTTP and error result.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The indices fit scanning batches by record type and state, and by retry time.
 */
@Entity(
    tableName = "cloud_sync_batch",
    indices = [
        Index(value = ["recordType", "state"]),
        Index(value = ["nextRetryAt"])
    ]
)
/**
 * recordIdsJson keeps the batch's ids as one text column; serverDeviceId may be null,
 * localDeviceId may not.
 */
data class CloudSyncBatchEntity(
    @PrimaryKey val batchId: String,
    val recordType: String,
    val localDeviceId: String,
    val serverDeviceId: String?,
    val recordIdsJson: String,
    val state: Int,
    val attemptCount: Int,
    val nextRetryAt: Long,
    val lastHttpStatus: Int?,
    val lastErrorCode: String?,
    val lastErrorMessage: String?,
    val createdAt: Long,
    val updatedAt: Long
)
