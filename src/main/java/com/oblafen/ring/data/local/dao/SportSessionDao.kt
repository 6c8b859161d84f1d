/*
 * Stores sport_session rows through Room and encodes their lifecycle in SQL. A session stays
 * status 'active' until it reaches one of the terminal statuses, controlState tracks start, run
 * and stop, and uploadStatus tracks upload. findPending and countPending only offer terminal
 * sessions still pending upload, in the startTime then localId order used for keyset paging. The
 * file-level literals are spliced into the query strings at compile time, so editing them changes
 * every query that uses them.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.oblafen.ring.data.local.SPORT_UPLOAD_PENDING
import com.oblafen.ring.data.local.entity.SportSessionEntity
import kotlinx.coroutines.flow.Flow

// SQL literals of the stored sport_session.status and controlState values used by the queries
// below. A session keeps status 'active' until its stop is finished: a stop being submitted, or
// one whose result is unknown, is controlState 'stopping' of an active session. Pause lives in
// pauseDesired/pauseConfirmed, so a paused or resuming session is still 'running'.
private const val STATUS_ACTIVE = "'active'"
/**
 * Both stop aliases are the same 'active' literal, so any condition listing them matches status
 * 'active' and nothing else; a stop in progress shows only in controlState.
 */
private const val STATUS_STOP_SUBMITTING = STATUS_ACTIVE
private const val STATUS_STOP_RESULT_UNKNOWN = STATUS_ACTIVE
/**
 * The same five statuses appear written out in SportRealtimeSampleDao's queries, so the two lists
 * must change together.
 */
private const val TERMINAL_STATUSES = "'completed', 'interrupted', 'failed', 'invalid', 'abandoned'"
/**
 * These wrap SportSessionEntity constants in SQL quotes, so the queries compare against exactly
 * the text those constants hold.
 */
private const val CONTROL_STARTING = "'${SportSessionEntity.CONTROL_STATE_INIT}'"
private const val CONTROL_ACCEPTING = "'${SportSessionEntity.CONTROL_STATE_RUNNING}'"
/**
 * Paused and resuming share the running literal, so queries cannot tell them apart by
 * controlState.
 */
private const val CONTROL_PAUSED = CONTROL_ACCEPTING
private const val CONTROL_RESUMING = CONTROL_ACCEPTING
private const val CONTROL_STOPPING = "'${SportSessionEntity.CONTROL_STATE_STOPPING}'"

@Dao
interface SportSessionDao {

    /**
     * With REPLACE, a session whose key is already stored is deleted and written again whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(session: SportSessionEntity)

    /**
     * localId alone identifies the session here, and user and device are not checked.
     */
    @Query("SELECT * FROM sport_session WHERE localId = :sessionId LIMIT 1")
    suspend fun getById(sessionId: String): SportSessionEntity?

    @Query("SELECT * FROM sport_session WHERE localId = :sessionId LIMIT 1")
    fun observeById(sessionId: String): Flow<SportSessionEntity?>

    /**
     * Overlap is inclusive: for a window of 100 to 200, a session from 50 to 100 is returned,
     * since 50 <= 200 and 100 >= 100.
     */
    @Query("SELECT * FROM sport_session WHERE userId = :userId AND deviceId = :deviceId AND startTime <= :endTime AND endTime >= :startTime ORDER BY startTime ASC, localId ASC")
    suspend fun getOverlapping(userId: Long, deviceId: String, startTime: Long, endTime: Long): List<SportSessionEntity>

    /**
     * This is a keyset page. With a null afterStartTime the cursor is ignored; otherwise pass the
     * last row's startTime and localId, and rows tied on startTime continue after that localId.
     */
    @Query("SELECT * FROM sport_session WHERE userId = :userId AND deviceId = :deviceId AND ((:afterStartTime IS NULL) OR startTime > :afterStartTime OR (startTime = :afterStartTime AND localId > :afterLocalId)) AND uploadStatus = $SPORT_UPLOAD_PENDING AND status IN ($TERMINAL_STATUSES) ORDER BY startTime ASC, localId ASC LIMIT :limit")
    suspend fun findPending(
        userId: Long,
        deviceId: String,
        afterStartTime: Long?,
        afterLocalId: String?,
        limit: Int
    ): List<SportSessionEntity>

    /**
     * There is no LIMIT, so Room returns the first row of the ordered result. That row is the
     * oldest active session, the same one getOldestActiveSession gives.
     */
    @Query("SELECT * FROM sport_session WHERE userId = :userId AND deviceId = :deviceId AND status = ${STATUS_ACTIVE} ORDER BY startTime ASC, localId ASC")
    suspend fun getActiveSession(userId: Long, deviceId: String): SportSessionEntity?

    @Query(
        "SELECT * FROM sport_session WHERE userId = :userId AND deviceId = :deviceId " +
            "AND status = $STATUS_ACTIVE ORDER BY startTime ASC, localId ASC LIMIT 1"
    )
    suspend fun getOldestActiveSession(userId: Long, deviceId: String): SportSessionEntity?

    @Query(
        "SELECT * FROM sport_session WHERE userId = :userId AND deviceId = :deviceId " +
            "AND (status = ${STATUS_ACTIVE} " +
            "OR status = ${STATUS_STOP_SUBMITTING} " +
            "OR status = ${STATUS_STOP_RESULT_UNKNOWN}) " +
            "ORDER BY startTime ASC, localId ASC LIMIT 1"
    )
    /**
     * All three conditions are the same 'active' test and the order is ascending, so this returns
     * the oldest active session, not the newest.
     */
    suspend fun getLatestSession(userId: Long, deviceId: String): SportSessionEntity?

    @Query(
        "SELECT * FROM sport_session WHERE userId = :userId AND deviceId = :deviceId " +
            "AND status IN ($STATUS_ACTIVE, $STATUS_STOP_SUBMITTING, " +
            "$STATUS_STOP_RESULT_UNKNOWN) " +
            "ORDER BY startTime ASC, localId ASC"
    )
    /**
     * The IN list reduces to 'active', so this lists every active session, oldest first.
     */
    suspend fun findUnfinishedSessions(
        userId: Long,
        deviceId: String
    ): List<SportSessionEntity>

    /**
     * This is the Flow form of findUnfinishedSessions, and it re-emits whenever sport_session
     * changes.
     */
    @Query(
        "SELECT * FROM sport_session WHERE userId = :userId AND deviceId = :deviceId " +
            "AND status IN ($STATUS_ACTIVE, $STATUS_STOP_SUBMITTING, " +
            "$STATUS_STOP_RESULT_UNKNOWN) " +
            "ORDER BY startTime ASC, localId ASC"
    )
    fun observeUnfinishedSessions(userId: Long, deviceId: String): Flow<List<SportSessionEntity>>

    @Query(
        "SELECT * FROM sport_session WHERE userId = :userId AND deviceId = :deviceId " +
            "AND status = $STATUS_STOP_SUBMITTING AND controlState = $CONTROL_STOPPING " +
            "AND nextStopRetryAt IS NOT NULL AND nextStopRetryAt <= :now " +
            "ORDER BY nextStopRetryAt ASC"
    )
    /**
     * Returns only active sessions in the stopping control state whose nextStopRetryAt is set and
     * not after now. With now at 5000, rows at 4000 and 5000 are due and a row at 5001 is not. The
     * earliest due row comes first.
     */
    suspend fun findDueStopRetries(
        userId: Long,
        deviceId: String,
        now: Long
    ): List<SportSessionEntity>

    /**
     * Emits the largest updatedAt for the user and device, or null when they have no sessions.
     * Room re-queries on each table change, so the same value can be emitted again.
     */
    @Query("SELECT updatedAt FROM sport_session WHERE userId = :userId AND deviceId = :deviceId ORDER BY updatedAt DESC LIMIT 1")
    fun observeLatestUpdatedAt(userId: Long, deviceId: String): Flow<Long?>

    /**
     * Values only ever rise. If the stored value is 5000 and receivedAt is 4000, it stays 5000. A
     * NULL lastMonitoringModeAt counts as 0. Applies to every active session of the user and
     * device and returns how many rows changed.
     */
    @Query(
        "UPDATE sport_session SET " +
            "lastMonitoringModeAt = MAX(COALESCE(lastMonitoringModeAt, 0), :receivedAt), " +
            "updatedAt = MAX(updatedAt, :receivedAt) " +
            "WHERE userId = :userId AND deviceId = :deviceId " +
            "AND status = $STATUS_ACTIVE"
    )
    suspend fun recordMonitoringHeartbeat(
        userId: Long,
        deviceId: String,
        receivedAt: Long
    ): Int

    /**
     * Sets control to accepting and clears stopLastError, only for an active session in one of the
     * four listed states. updatedAt never goes backwards. Returns 0 if the row doesn't qualify.
     */
    @Query(
        "UPDATE sport_session SET controlState = $CONTROL_ACCEPTING, " +
            "stopLastError = NULL, updatedAt = MAX(updatedAt, :updatedAt) " +
            "WHERE localId = :sessionId AND status = $STATUS_ACTIVE " +
            "AND controlState IN ($CONTROL_STARTING, $CONTROL_ACCEPTING, " +
            "$CONTROL_PAUSED, $CONTROL_RESUMING)"
    )
    /**
     * The four allowed states reduce to two literals, init and running, since paused and resuming
     * alias running; a session in the stopping state makes this return 0.
     */
    suspend fun repairActiveControlState(sessionId: String, updatedAt: Long): Int

    /**
     * Filters on startTime, so a session that began before startTime is left out even if it runs
     * into the window.
     */
    @Query("SELECT * FROM sport_session WHERE userId = :userId AND deviceId = :deviceId AND startTime BETWEEN :startTime AND :endTime ORDER BY startTime ASC")
    fun observeRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Flow<List<SportSessionEntity>>

    /**
     * Spans every device of the user.
     */
    @Query("SELECT * FROM sport_session WHERE userId = :userId AND startTime BETWEEN :startTime AND :endTime ORDER BY startTime ASC, localId ASC")
    fun observeRangeByUser(userId: Long, startTime: Long, endTime: Long): Flow<List<SportSessionEntity>>

    /**
     * Rows come latest startTime first, at most limit of them.
     */
    @Query("SELECT * FROM sport_session WHERE userId = :userId AND deviceId = :deviceId ORDER BY startTime DESC LIMIT :limit")
    fun observeRecent(userId: Long, deviceId: String, limit: Int): Flow<List<SportSessionEntity>>

    /**
     * Counts the rows findPending would page through from the start, with no cursor and no limit.
     */
    @Query("SELECT COUNT(*) FROM sport_session WHERE userId = :userId AND deviceId = :deviceId AND uploadStatus = $SPORT_UPLOAD_PENDING AND status IN ($TERMINAL_STATUSES)")
    suspend fun countPending(userId: Long, deviceId: String): Int

    /**
     * Not scoped by user or device.
     */
    @Query("UPDATE sport_session SET uploadStatus = :status WHERE localId IN (:localIds)")
    suspend fun markUploadStatuses(localIds: List<String>, status: Int): Int

    /**
     * Deletes by localId alone, with no user or device check, and returns the count.
     */
    @Query("DELETE FROM sport_session WHERE localId IN (:localIds)")
    suspend fun deleteByLocalIds(localIds: List<String>): Int

    /**
     * Matches dataSource exactly and startTime inclusively within the window, and returns the
     * count.
     */
    @Query("DELETE FROM sport_session WHERE userId = :userId AND deviceId = :deviceId AND dataSource = :source AND startTime BETWEEN :startTime AND :endTime")
    suspend fun deleteBySourceRange(userId: Long, deviceId: String, source: String, startTime: Long, endTime: Long): Int

    @Query("DELETE FROM sport_session")
    suspend fun deleteAll()

    /**
     * Room matches the row on its primary key; if no row has that key, nothing is written.
     */
    @Update
    suspend fun update(session: SportSessionEntity)
}
