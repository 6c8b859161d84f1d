/*
 * Keeps one sync_task row per recordType in Room and moves it through numeric status values.
 * markPending writes 0, markUploading writes 1, markAcked writes 2, and markFailed writes whatever
 * status it is given. getPendingTasks hands out tasks at status 0 or 3 whose retry time has come,
 * and resetStaleUploading sets tasks left at 1 back to 0.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.SyncTaskEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SyncTaskDao {

    /**
     * REPLACE overwrites a task with the same key, including its retryCount and lastError.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(task: SyncTaskEntity)

    @Query("SELECT * FROM sync_task WHERE recordType = :recordType LIMIT 1")
    suspend fun getByType(recordType: String): SyncTaskEntity?

    @Query("SELECT * FROM sync_task WHERE recordType = :recordType LIMIT 1")
    fun observeByType(recordType: String): Flow<SyncTaskEntity?>

    /**
     * Picks statuses 0 and 3. A null nextRetryAt counts as due now. battery and uric_acid go
     * first, then sport_sessions, then sport_samples, then everything else. Within a tier, the
     * oldest updatedAt goes first.
     */
    @Query("SELECT * FROM sync_task WHERE (status = 0 OR status = 3) AND (nextRetryAt IS NULL OR nextRetryAt <= :now) ORDER BY CASE recordType WHEN 'battery' THEN 0 WHEN 'uric_acid' THEN 0 WHEN 'sport_sessions' THEN 1 WHEN 'sport_samples' THEN 2 ELSE 99 END, updatedAt ASC, recordType ASC LIMIT :limit")
    suspend fun getPendingTasks(now: Long, limit: Int = 50): List<SyncTaskEntity>

    /**
     * Counts statuses 0 and 3 and also 1, and ignores nextRetryAt, so it can be larger than what
     * getPendingTasks returns at the same moment.
     */
    @Query("SELECT COUNT(*) FROM sync_task WHERE status = 0 OR status = 3 OR status = 1")
    fun observePendingCount(): Flow<Int>

    /**
     * This is an UPDATE only: it returns 0 and creates nothing if no task of that recordType
     * exists, so upsert must come first.
     */
    @Query("UPDATE sync_task SET status = 0, latestRecordLocalId = :latestRecordLocalId, updatedAt = :updatedAt, lastError = NULL WHERE recordType = :recordType")
    suspend fun markPending(recordType: String, latestRecordLocalId: String?, updatedAt: Long): Int

    @Query("UPDATE sync_task SET status = 1, updatedAt = :updatedAt, lastError = NULL WHERE recordType = :recordType")
    suspend fun markUploading(recordType: String, updatedAt: Long)

    /**
     * Acking also resets retryCount to 0 and clears nextRetryAt, so a later failure starts
     * counting from 1.
     */
    @Query("UPDATE sync_task SET status = 2, updatedAt = :updatedAt, retryCount = 0, nextRetryAt = NULL, lastError = NULL WHERE recordType = :recordType")
    suspend fun markAcked(recordType: String, updatedAt: Long)

    /**
     * Each call adds 1 to retryCount. A null nextRetryAt makes the task due at once if the given
     * status is 0 or 3.
     */
    @Query("UPDATE sync_task SET status = :status, retryCount = retryCount + 1, nextRetryAt = :nextRetryAt, lastError = :error, updatedAt = :updatedAt WHERE recordType = :recordType")
    suspend fun markFailed(
        recordType: String,
        status: Int,
        nextRetryAt: Long?,
        error: String?,
        updatedAt: Long
    )

    /**
     * A task stuck at status 1 since before staleBefore goes back to 0, so getPendingTasks picks
     * it up again.
     */
    @Query("UPDATE sync_task SET status = 0, lastError = 'stale upload lock recovered', updatedAt = :updatedAt WHERE status = 1 AND updatedAt < :staleBefore")
    suspend fun resetStaleUploading(staleBefore: Long, updatedAt: Long): Int
}
