/*
 * Declares the data contract for sport features: daily activity totals, sport sessions and their
 * realtime samples. Reads are exposed as Flow streams to collect, while writes are suspend
 * functions that must be called from a coroutine. Most session mutators take a session id plus
 * either an expectedVersion or a commandGeneration and attemptId. Most of them return a nullable
 * SportSessionEntity, so callers must handle a null result. Start, pause and stop each get a claim
 * method, a result-recording method and a recovery method.
 */
package com.oblafen.ring.domain.repository

import com.oblafen.ring.data.ble.model.BleStepRecord
import com.oblafen.ring.data.ble.model.SportRealtimeData
import com.oblafen.ring.data.local.entity.ActivityDailySummaryEntity
import com.oblafen.ring.data.local.entity.SportRealtimeSampleEntity
import com.oblafen.ring.data.local.entity.SportSessionEntity
import com.oblafen.ring.domain.sport.SportSession
import com.oblafen.ring.domain.sport.SportSessionStatus
import kotlinx.coroutines.flow.Flow

interface SportRepository {
    /**
     * Takes the date range as strings, unlike the compensated variant below, which takes Long
     * start and end times.
     */
    fun observeActivityDaily(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Flow<List<ActivityDailySummaryEntity>>

    /**
     * Emits the same element type as observeActivityDaily, but the range is bounded by Long times
     * instead of date strings.
     */
    fun observeActivityDailyWithRealtimeCompensation(
        userId: Long,
        deviceId: String,
        startTime: Long,
        endTime: Long
    ): Flow<List<ActivityDailySummaryEntity>>

    /**
     * Today-only variant whose element type is nullable, so collectors must handle null emissions.
     */
    fun observeTodayActivityDailyWithRealtimeCompensation(
        userId: Long,
        deviceId: String
    ): Flow<ActivityDailySummaryEntity?>

    /**
     * Suspends while consuming a list of BleStepRecord history for one user and device, and
     * returns an Int.
     */
    suspend fun syncActivityDailyFromHistory(
        userId: Long,
        deviceId: String,
        records: List<BleStepRecord>
    ): Int

    /**
     * Filters by user only, whereas observeSessions below also narrows the results by deviceId.
     */
    fun observeSessionsByUser(
        userId: Long,
        startTime: Long,
        endTime: Long
    ): Flow<List<SportSessionEntity>>

    /**
     * The only observer that emits the domain SportSession model rather than an entity, and each
     * emission may be null.
     */
    fun observeSession(sessionId: String): Flow<SportSession?>

    fun observeSessions(
        userId: Long,
        deviceId: String,
        startTime: Long,
        endTime: Long
    ): Flow<List<SportSessionEntity>>

    /**
     * Returns a list rather than one entity, so callers must expect zero, one or several
     * unfinished sessions for the user and device.
     */
    suspend fun findUnfinished(userId: Long, deviceId: String): List<SportSessionEntity>

    /**
     * Time values throughout this interface, such as recoveredAt here, are passed in by the caller
     * as Long arguments.
     */
    suspend fun recoverDuplicateUnfinished(
        userId: Long,
        deviceId: String,
        recoveredAt: Long
    ): SportSessionEntity?

    suspend fun getSession(sessionId: String): SportSessionEntity?

    suspend fun claimStartAttempt(
        sessionId: String,
        expectedVersion: Int,
        attemptId: String,
        claimedAt: Long
    ): SportSessionEntity?

    suspend fun markCommandSent(
        sessionId: String,
        commandGeneration: Int,
        attemptId: String,
        commandType: String,
        sentAt: Long
    ): SportSessionEntity?

    suspend fun recordCommandOutcome(
        sessionId: String,
        commandGeneration: Int,
        attemptId: String,
        commandType: String,
        outcome: String,
        completedAt: Long
    ): SportSessionEntity?

    suspend fun recordMonitoringEvent(
        sessionId: String,
        expectedVersion: Int,
        receivedAt: Long
    ): SportSessionEntity?

    suspend fun recoverStartOutcomeUnknown(
        sessionId: String,
        detectedAt: Long
    ): SportSessionEntity?

    suspend fun beginNextStopRound(
        sessionId: String,
        expectedVersion: Int,
        startedAt: Long
    ): SportSessionEntity?

    suspend fun releaseUnsentCommandClaim(
        sessionId: String,
        commandGeneration: Int,
        attemptId: String,
        commandType: String,
        releasedAt: Long
    ): SportSessionEntity?

    suspend fun recoverStartCommandState(
        sessionId: String,
        recoveredAt: Long,
        activeLeaseRestored: Boolean
    ): SportSessionEntity?

    suspend fun requestStop(
        sessionId: String,
        requestedAt: Long,
        completion: SportStopCompletion = SportStopCompletion.SAVE
    ): SportSessionEntity?

    suspend fun claimStopAttempt(
        sessionId: String,
        expectedVersion: Int,
        attemptId: String,
        claimedAt: Long
    ): SportSessionEntity?

    suspend fun recordStopResult(
        sessionId: String,
        commandGeneration: Int,
        attemptId: String,
        outcome: String,
        errorMessage: String?,
        nextRetryAt: Long?,
        completedAt: Long
    ): SportSessionEntity?

    suspend fun claimPauseAttempt(
        sessionId: String,
        expectedVersion: Int,
        attemptId: String,
        claimedAt: Long
    ): SportSessionEntity?

    suspend fun recordPauseResult(
        sessionId: String,
        commandGeneration: Int,
        attemptId: String,
        outcome: String,
        completedAt: Long
    ): SportSessionEntity?

    suspend fun recoverPauseCommandState(
        sessionId: String,
        recoveredAt: Long
    ): SportSessionEntity?

    suspend fun confirmMonitoringQuiet(
        sessionId: String,
        expectedVersion: Int,
        confirmedAt: Long
    ): SportSessionEntity?

    suspend fun recoverStopCommandState(
        sessionId: String,
        recoveredAt: Long
    ): SportSessionEntity?

    suspend fun finishStoppedSession(
        sessionId: String,
        expectedVersion: Int,
        status: SportSessionStatus,
        finishedAt: Long
    ): SportSessionEntity?

    suspend fun releaseSportRealtimeDemand(
        sessionId: String,
        expectedVersion: Int,
        releasedAt: Long
    ): SportSessionEntity?

    suspend fun recordStartResult(
        sessionId: String,
        commandGeneration: Int,
        attemptId: String,
        outcome: String,
        completedAt: Long,
        errorMessage: String? = null,
        terminalFailure: Boolean = false,
        runtimeReady: Boolean = true
    ): SportSessionEntity?

    suspend fun scheduleStopRetry(
        sessionId: String,
        expectedVersion: Int,
        nextRetryAt: Long,
        errorMessage: String,
        updatedAt: Long
    ): Boolean

    /**
     * Returns Boolean, as scheduleStopRetry does, instead of an entity; nextRetryAt is nullable
     * here but required there.
     */
    suspend fun recordStopObservationFailure(
        sessionId: String,
        expectedVersion: Int,
        errorMessage: String,
        nextRetryAt: Long?,
        completedAt: Long
    ): Boolean

    /**
     * Uses one paused flag for both directions and takes no expectedVersion, unlike
     * claimPauseAttempt.
     */
    suspend fun requestPauseState(
        sessionId: String,
        paused: Boolean,
        requestedAt: Long
    ): SportSessionEntity?

    suspend fun createSessionIfAbsent(
        userId: Long,
        deviceId: String,
        sportType: String,
        sdkSportType: Int,
        startTime: Long
    ): SportSessionEntity

    /**
     * Returns Unit, so the caller gets no stored row back; samples are read through
     * observeRealtimeSamples.
     */
    suspend fun appendRealtimeSample(
        sessionId: String,
        realtimeData: SportRealtimeData
    )

    /**
     * Keyed only by sessionId, so the stream is scoped to one session and takes no user or device
     * filter.
     */
    fun observeRealtimeSamples(sessionId: String): Flow<List<SportRealtimeSampleEntity>>
}
