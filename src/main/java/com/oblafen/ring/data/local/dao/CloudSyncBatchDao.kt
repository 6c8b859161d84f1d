package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.CloudSyncBatchEntity

/**
 * findReadyForRetry skips batches with three or more attempts. It picks by record type in the
 * listed order, then by oldest created_at. Types not listed sort last.
 */
@Dao
interface CloudSyncBatchDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(batch: CloudSyncBatchEntity)

    @Query("SELECT * FROM cloud_sync_batch WHERE batch_id = :batchId")
    suspend fun getById(batchId: String): CloudSyncBatchEntity?

    @Query("SELECT * FROM cloud_sync_batch WHERE record_type = :recordType AND upload_status = :state LIMIT 1")
    suspend fun findByTypeAndState(recordType: String, state: Int): CloudSyncBatchEntity?

    @Query("SELECT * FROM cloud_sync_batch WHERE upload_status = :state AND next_retry_at <= :now AND attempt_count < 3 ORDER BY CASE record_type WHEN 'user' THEN 0 WHEN 'device' THEN 1 WHEN 'ecg' THEN 2 WHEN 'heart_rate' THEN 3 WHEN 'oxygen' THEN 4 WHEN 'temperature' THEN 5 WHEN 'blood_pressure' THEN 6 WHEN 'hrv' THEN 7 WHEN 'respiratory_rate' THEN 8 WHEN 'blood_sugar' THEN 9 WHEN 'activity' THEN 10 WHEN 'sport' THEN 11 ELSE 12 END, created_at ASC LIMIT 1")
    suspend fun findReadyForRetry(state: Int, now: Long): CloudSyncBatchEntity?

    @Query("SELECT * FROM cloud_sync_batch WHERE upload_status = :state AND created_at < :olderThan ORDER BY created_at ASC")
    suspend fun findOldBatches(state: Int, olderThan: Long): List<CloudSyncBatchEntity>

    /**
     * Leaves upload_status and the attempt count unchanged.
     */
    @Query("UPDATE cloud_sync_batch SET server_device_id = :serverDeviceId, updated_at = :updatedAt WHERE batch_id = :batchId")
    suspend fun updateServerDeviceId(batchId: String, serverDeviceId: String, updatedAt: Long)

    /**
     * Moves every batch in currentState that was created before olderThan. Age is measured from
     * created_at, not from the last update.
     */
    @Query("UPDATE cloud_sync_batch SET upload_status = :newState, next_retry_at = :nextRetryAt, updated_at = :updatedAt WHERE upload_status = :currentState AND created_at < :olderThan")
    suspend fun resetStuckBatches(currentState: Int, newState: Int, olderThan: Long, nextRetryAt: Long, updatedAt: Long)

    /**
     * last_success_at changes only when state is 2 and keeps its old value otherwise.
     * lastHttpStatus may be null.
     */
    @Query("UPDATE cloud_sync_batch SET upload_status = :state, attempt_count = :attemptCount, next_retry_at = :nextRetryAt, last_success_at = CASE WHEN :state = 2 THEN :updatedAt ELSE last_success_at END, last_http_status = :lastHttpStatus, last_error_code = :lastErrorCode, last_error_message = :lastErrorMessage, updated_at = :updatedAt WHERE batch_id = :batchId")
    suspend fun updateState(
        batchId: String,
        state: Int,
        attemptCount: Int,
        nextRetryAt: Long,
        lastHttpStatus: Int?,
        lastErrorCode: String,
        lastErrorMessage: String,
        updatedAt: Long
    )

    /**
     * Counts batches in one state only.
     */
    @Query("SELECT COUNT(*) FROM cloud_sync_batch WHERE upload_status = :state")
    suspend fun countByState(state: Int): Int

    @Query("DELETE FROM cloud_sync_batch WHERE upload_status = :state")
    suspend fun deleteByState(state: Int)

    @Query("DELETE FROM cloud_sync_batch WHERE batch_id = :batchId")
    suspend fun deleteById(batchId: String)

    /**
     * Clears every batch whatever its state.
     */
    @Query("DELETE FROM cloud_sync_batch")
    suspend fun deleteAll()
}
