package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.SportRealtimeSampleEntity
import kotlinx.coroutines.flow.Flow

/**
 * Per-bucket samples of a sport session, with pending-upload tracking.
 */
@Dao
interface SportRealtimeSampleDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(sample: SportRealtimeSampleEntity)

    /**
     * Keyset paging. Pass a null cursor for the first page; cursorLocalId is then ignored. After
     * that, pass the last row's bucketStartTime and localId. Ties on bucketStartTime are broken by
     * localId, so pages never skip or repeat rows. Blocked rows are excluded.
     */
    @Query("SELECT * FROM sport_realtime_samples WHERE userId = :userId AND deviceId = :deviceId AND ((:cursorBucketStartTime IS NULL) OR bucketStartTime > :cursorBucketStartTime OR (bucketStartTime = :cursorBucketStartTime AND localId > :cursorLocalId)) AND (uploadStatus = ${UPLOAD_STATUS_PENDING} OR uploadStatus = ${UPLOAD_STATUS_FAILED}) AND uploadBlocked = 0 ORDER BY bucketStartTime ASC, localId ASC LIMIT :limit")
    suspend fun findPending(
        userId: Long,
        deviceId: String,
        cursorBucketStartTime: Long?,
        cursorLocalId: String,
        limit: Int
    ): List<SportRealtimeSampleEntity>

    @Query("SELECT * FROM sport_realtime_samples WHERE sessionId = :sessionId ORDER BY bucketStartTime ASC, localId ASC")
    suspend fun getBySession(sessionId: String): List<SportRealtimeSampleEntity>

    @Query("SELECT * FROM sport_realtime_samples WHERE sessionId = :sessionId ORDER BY bucketStartTime ASC, localId ASC")
    fun observeBySession(sessionId: String): Flow<List<SportRealtimeSampleEntity>>

    /**
     * Latest sample at or before the bucket. Ties on bucketStartTime go to the highest localId.
     */
    @Query("SELECT * FROM sport_realtime_samples WHERE sessionId = :sessionId AND bucketStartTime <= :bucketStartTime ORDER BY bucketStartTime DESC, localId DESC LIMIT 1")
    suspend fun getLatestBeforeBucket(sessionId: String, bucketStartTime: Long): SportRealtimeSampleEntity?

    @Query("SELECT * FROM sport_realtime_samples WHERE sessionId = :sessionId AND bucketStartTime = :bucketStartTime LIMIT 1")
    suspend fun getBucket(sessionId: String, bucketStartTime: Long): SportRealtimeSampleEntity?

    @Query("UPDATE sport_realtime_samples SET uploadBlocked = 1, lastError = 'parent sport session is waiting for adoption' WHERE sessionId IN (:sessionIds)")
    suspend fun markBlockedByParentSessionIds(sessionIds: List<String>): Int

    /**
     * Same filter as findPending, without the cursor.
     */
    @Query("SELECT COUNT(*) FROM sport_realtime_samples WHERE userId = :userId AND deviceId = :deviceId AND (uploadStatus = ${UPLOAD_STATUS_PENDING} OR uploadStatus = ${UPLOAD_STATUS_FAILED}) AND uploadBlocked = 0")
    suspend fun countPending(userId: Long, deviceId: String): Int

    /**
     * Not scoped by user or device. It also clears lastError.
     */
    @Query("UPDATE sport_realtime_samples SET uploadStatus = :status, lastError = NULL WHERE localId IN (:localIds)")
    suspend fun markUploadStatuses(localIds: List<String>, status: Int): Int

    @Query("DELETE FROM sport_realtime_samples WHERE localId IN (:localIds)")
    suspend fun deleteByLocalIds(localIds: List<String>): Int

    @Query("DELETE FROM sport_realtime_samples")
    suspend fun deleteAll()
}
