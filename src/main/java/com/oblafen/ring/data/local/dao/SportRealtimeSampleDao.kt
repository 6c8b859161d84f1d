/*
 * Room access to sport_realtime_sample rows, which are time buckets that belong to a sport_session
 * through a sessionId matching the session's localId. Upload is gated on the parent session:
 * findPending and countPending only see pending samples whose session has a terminal status and
 * has already been acked. markBlockedByParentSessionIds moves a session's still-pending samples to
 * the blocked status. The status numbers come from constants spliced into the SQL text, so they
 * must stay compile-time constants.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.SPORT_UPLOAD_ACKED
import com.oblafen.ring.data.local.SPORT_UPLOAD_BLOCKED
import com.oblafen.ring.data.local.SPORT_UPLOAD_PENDING
import com.oblafen.ring.data.local.entity.SportRealtimeSampleEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SportRealtimeSampleDao {

    /**
     * With REPLACE, a sample whose key is already stored is swapped for this one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(sample: SportRealtimeSampleEntity)

    /**
     * Keyset paging. Pass a null cursor for the first page; afterLocalId is then ignored. After
     * that, pass the last row's bucketStartTime and localId. Ties on bucketStartTime are broken by
     * localId, so pages never skip or repeat rows. Only pending samples of a finished session
     * that the cloud has acked are returned; blocked rows are excluded.
     */
    @Query(
        """
        SELECT sample.* FROM sport_realtime_sample AS sample
        INNER JOIN sport_session AS session
          ON session.localId = sample.sessionId
          AND session.userId = sample.userId
          AND session.deviceId = sample.deviceId
        WHERE sample.userId = :userId AND sample.deviceId = :deviceId
          AND sample.uploadStatus = $SPORT_UPLOAD_PENDING
          AND session.uploadStatus = $SPORT_UPLOAD_ACKED
          AND session.status IN ('completed', 'interrupted', 'failed', 'invalid', 'abandoned')
          AND (
            :afterStartTime IS NULL
            OR sample.bucketStartTime > :afterStartTime
            OR (
              sample.bucketStartTime = :afterStartTime
              AND sample.localId > COALESCE(:afterLocalId, '')
            )
          )
        ORDER BY sample.bucketStartTime ASC, sample.localId ASC
        LIMIT :limit
    """
    )
    /**
     * Example: if a page ended at bucket 1000 with localId b, calling with 1000 and b next returns
     * 1000/c and 1060/a, but not 1000/a. The terminal status list in this query is written out as
     * text and must stay equal to TERMINAL_STATUSES in SportSessionDao.
     */
    suspend fun findPending(
        userId: Long,
        deviceId: String,
        afterStartTime: Long?,
        afterLocalId: String?,
        limit: Int
    ): List<SportRealtimeSampleEntity>

    /**
     * Filters on sessionId alone, so user and device are not checked, and rows come in the same
     * order findPending uses.
     */
    @Query("SELECT * FROM sport_realtime_sample WHERE sessionId = :sessionId ORDER BY bucketStartTime ASC, localId ASC")
    suspend fun getBySession(sessionId: String): List<SportRealtimeSampleEntity>

    @Query("SELECT * FROM sport_realtime_sample WHERE sessionId = :sessionId ORDER BY bucketStartTime ASC, localId ASC")
    fun observeBySession(sessionId: String): Flow<List<SportRealtimeSampleEntity>>

    /**
     * Returns the latest sample whose bucket starts at or before the given time: for buckets at 0,
     * 60 and 120 and an argument of 90, it returns the one at 60.
     */
    @Query("SELECT * FROM sport_realtime_sample WHERE sessionId = :sessionId AND bucketStartTime <= :bucketStartTime ORDER BY bucketStartTime DESC, localId DESC LIMIT 1")
    suspend fun getLatestBeforeBucket(sessionId: String, bucketStartTime: Long): SportRealtimeSampleEntity?

    @Query("SELECT * FROM sport_realtime_sample WHERE sessionId = :sessionId AND bucketStartTime = :bucketStartTime LIMIT 1")
    suspend fun getBucket(sessionId: String, bucketStartTime: Long): SportRealtimeSampleEntity?

    @Query("UPDATE sport_realtime_sample SET uploadStatus = $SPORT_UPLOAD_BLOCKED WHERE sessionId IN (:sessionIds) AND uploadStatus = $SPORT_UPLOAD_PENDING")
    suspend fun markBlockedByParentSessionIds(sessionIds: List<String>): Int

    /**
     * Counts the rows findPending would page through from the start, with no cursor and no limit.
     */
    @Query(
        """
        SELECT COUNT(*) FROM sport_realtime_sample AS sample
        INNER JOIN sport_session AS session
          ON session.localId = sample.sessionId
          AND session.userId = sample.userId
          AND session.deviceId = sample.deviceId
        WHERE sample.userId = :userId AND sample.deviceId = :deviceId
          AND sample.uploadStatus = $SPORT_UPLOAD_PENDING
          AND session.uploadStatus = $SPORT_UPLOAD_ACKED
          AND session.status IN ('completed', 'interrupted', 'failed', 'invalid', 'abandoned')
    """
    )
    suspend fun countPending(userId: Long, deviceId: String): Int

    /**
     * Not scoped by user or device.
     */
    @Query("UPDATE sport_realtime_sample SET uploadStatus = :status WHERE localId IN (:localIds)")
    suspend fun markUploadStatuses(localIds: List<String>, status: Int): Int

    /**
     * Deletes by localId alone, with no user, device or status check, and returns the count.
     */
    @Query("DELETE FROM sport_realtime_sample WHERE localId IN (:localIds)")
    suspend fun deleteByLocalIds(localIds: List<String>): Int

    @Query("DELETE FROM sport_realtime_sample")
    suspend fun deleteAll()
}
