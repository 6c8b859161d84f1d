package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.CloudSyncBatchEntity

/**
 * findReadyForRetry skips batches with three or more attempts. It picks by record type in the
 * listed order, then by oldest createdAt. Types not listed sort last.
 */
@Dao
interface CloudSyncBatchDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(batch: CloudSyncBatchEntity)

    @Query("SELECT * FROM cloud_sync_batch WHERE batchId = :batchId")
    suspend fun getById(batchId: String): CloudSyncBatchEntity?

    @Query("SELECT * FROM cloud_sync_batch WHERE recordType = :recordType AND state = :state LIMIT 1")
    suspend fun findByTypeAndState(recordType: String, state: Int): CloudSyncBatchEntity?

    @Query("SELECT * FROM cloud_sync_batch WHERE state = :state AND nextRetryAt <= :now AND attemptCount < 3 ORDER BY CASE recordType WHEN 'user' THEN 0 WHEN 'device' THEN 1 WHEN 'ecg' THEN 2 WHEN 'heart_rate' THEN 3 WHEN 'oxygen' THEN 4 WHEN 'temperature' THEN 5 WHEN 'blood_pressure' THEN 6 WHEN 'hrv' THEN 7 WHEN 'respiratory_rate' THEN 8 WHEN 'blood_sugar' THEN 9 WHEN 'activity' THEN 10 WHEN 'sport' THEN 11 ELSE 12 END, createdAt ASC LIMIT 1")
    suspend fun findReadyForRetry(state: Int, now: Long): CloudSyncBatchEntity?

    @Query("SELECT * FROM cloud_sync_batch WHERE state = :state AND createdAt < :olderThan ORDER BY createdAt ASC")
    suspend fun findOldBatches(state: Int, olderThan: Long): List<CloudSyncBatchEntity>

    /**
     * Leaves state and the attempt count unchanged.
     */
    @Query("UPDATE cloud_sync_batch SET serverDeviceId = :serverDeviceId, updatedAt = :updatedAt WHERE batchId = :batchId")
    suspend fun updateServerDeviceId(batchId: String, serverDeviceId: String, updatedAt: Long)

    /**
     * Moves every batch in currentState that was created before olderThan. Age is measured from
     * createdAt, not from the last update.
     */
    @Query("UPDATE cloud_sync_batch SET state = :newState, nextRetryAt = :nextRetryAt, updatedAt = :updatedAt WHERE state = :currentState AND createdAt < :olderThan")
    suspend fun resetStuckBatches(currentState: Int, newState: Int, olderThan: Long, nextRetryAt: Long, updatedAt: Long)

    /**
     * httpStatus, errorCode and errorMessage may be null.
     */
    @Query("UPDATE cloud_sync_batch SET state = :status, attemptCount = :attemptCount, nextRetryAt = :nextRetryAt, lastHttpStatus = :httpStatus, lastErrorCode = :errorCode, lastErrorMessage = :errorMessage, updatedAt = :updatedAt WHERE batchId = :batchId")
    suspend fun updateState(
        batchId: String,
        status: Int,
        attemptCount: Int,
        nextRetryAt: Long,
        httpStatus: Int?,
        errorCode: String?,
        errorMessage: String?,
        updatedAt: Long
    )

    /**
     * Counts batches in one state only.
     */
    @Query("SELECT COUNT(*) FROM cloud_sync_batch WHERE state = :state")
    suspend fun countByState(state: Int): Int

    @Query("DELETE FROM cloud_sync_batch WHERE state = :state")
    suspend fun deleteByState(state: Int)

    @Query("DELETE FROM cloud_sync_batch WHERE batchId = :batchId")
    suspend fun deleteById(batchId: String)

    /**
     * Clears every batch whatever its state.
     */
    @Query("DELETE FROM cloud_sync_batch")
    suspend fun deleteAll()
}
