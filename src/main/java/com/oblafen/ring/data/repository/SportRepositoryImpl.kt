/*
 * Persists sport sessions, their realtime samples and daily activity summaries through Room,
 * running database work on the IO dispatcher. Most session state changes (claims, sent commands,
 * outcomes and recovery for start, stop and pause) go through mutateSession, which applies a
 * transform object to the stored row inside one transaction and returns the resulting row or null.
 * Realtime samples are folded into 15-second buckets per session, where raw device counters become
 * non-negative per-bucket deltas. Top-level helpers match and clear the in-flight command fields,
 * fold a recorded command outcome into the session before stopping, and condense buckets into a
 * stop snapshot. The daily-activity flows rebuild the requested range before they start observing
 * it.
 */
package com.oblafen.ring.data.repository

import androidx.room.withTransaction
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.model.BleStepRecord
import com.oblafen.ring.data.ble.model.SportRealtimeData
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.ActivityDailySummaryEntity
import com.oblafen.ring.data.local.entity.SportRealtimeSampleEntity
import com.oblafen.ring.data.local.entity.SportSessionEntity
import com.oblafen.ring.domain.date.AppDateProvider
import com.oblafen.ring.domain.repository.SportRepository
import com.oblafen.ring.domain.repository.SportStopCompletion
import com.oblafen.ring.domain.sport.SportSession
import com.oblafen.ring.domain.sport.SportSessionStatus
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import com.oblafen.ring.domain.sport.AppSportType
import com.oblafen.ring.domain.sport.SportSessionValidityPolicy
import com.oblafen.ring.domain.sport.shouldShowSportSessionInHistory

/**
 * Room-backed implementation of SportRepository. The date provider is passed only to the
 * daily-summary rebuilder, and db is internal so that the top-level helpers receiving this
 * instance can reach it.
 */
class SportRepositoryImpl(
    internal val db: AppDatabase,
    private val dispatcherProvider: DispatcherProvider,
    appDateProvider: AppDateProvider? = null,
) : SportRepository {

    /**
     * Shared by the realtime-compensated activity flows, which use it both to turn timestamps into
     * date keys and to rebuild summary rows for a time range.
     */
    internal val activityDailySummaryRebuilder =
        ActivityDailySummaryRebuilder(db, appDateProvider)

    override suspend fun getSession(sessionId: String): SportSessionEntity? {
        return withContext(dispatcherProvider.io) {
            db.sportSessionDao().getById(sessionId)
        }
    }

    /**
     * Emits null while the row is absent. flowOn also moves the entity-to-domain mapping onto the
     * IO dispatcher, because it applies to every operator above it.
     */
    override fun observeSession(sessionId: String): Flow<SportSession?> =
        db.sportSessionDao().observeById(sessionId)
            .map { session -> session?.toDomainSportSession() }
            .flowOn(dispatcherProvider.io)

    override suspend fun createSessionIfAbsent(
        userId: Long,
        deviceId: String,
        sportType: String,
        sdkSportType: Int,
        startTime: Long,
    ): SportSessionEntity {
        // A session created through the public entry point always starts with startCommandResult
        // set to "pending". The internal variant takes that value as a parameter.
        return createSessionIfAbsentInternal(
            userId = userId,
            deviceId = deviceId,
            sportType = sportType,
            sdkSportType = sdkSportType,
            startTime = startTime,
            startCommandResult = "pending",
        )
    }

    override suspend fun findUnfinished(userId: Long, deviceId: String): List<SportSessionEntity> {
        return withContext(dispatcherProvider.io) {
            db.sportSessionDao().findUnfinishedSessions(userId, deviceId)
        }
    }

    /**
     * The expected version, claim time and attempt id are handed to the transform. Any refusal or
     * missing row comes back as null rather than as an exception.
     */
    override suspend fun claimStartAttempt(
        sessionId: String,
        expectedVersion: Int,
        attemptId: String,
        claimedAt: Long,
    ): SportSessionEntity? = mutateSession(sessionId, ClaimStartAttemptUpdate(expectedVersion, claimedAt, attemptId))

    override suspend fun markCommandSent(
        sessionId: String,
        commandGeneration: Int,
        attemptId: String,
        commandType: String,
        sentAt: Long,
    ): SportSessionEntity? = mutateSession(
        sessionId,
        SportSessionCommandSentTransform(commandGeneration, attemptId, commandType, sentAt),
    )

    override suspend fun recordCommandOutcome(
        sessionId: String,
        commandGeneration: Int,
        attemptId: String,
        commandType: String,
        outcome: String,
        completedAt: Long,
    ): SportSessionEntity? = mutateSession(
        sessionId,
        SessionCommandOutcomeTransform(commandGeneration, attemptId, commandType, outcome, completedAt),
    )

    override suspend fun releaseUnsentCommandClaim(
        sessionId: String,
        commandGeneration: Int,
        attemptId: String,
        commandType: String,
        releasedAt: Long,
    ): SportSessionEntity? = mutateSession(
        sessionId,
        ReleaseUnsentCommandClaim(commandGeneration, attemptId, commandType, releasedAt),
    )

    /**
     * Both recovery calls pass only timestamps, plus the lease flag for start, so the transform
     * decides the new state from the stored row alone.
     */
    override suspend fun recoverStartOutcomeUnknown(sessionId: String, detectedAt: Long): SportSessionEntity? =
        mutateSession(sessionId, RecoverStartOutcomeUnknown(detectedAt))

    override suspend fun recoverStartCommandState(
        sessionId: String,
        recoveredAt: Long,
        activeLeaseRestored: Boolean,
    ): SportSessionEntity? = mutateSession(sessionId, RecoverStartCommandState(recoveredAt, activeLeaseRestored))

    override suspend fun recordStartResult(
        sessionId: String,
        commandGeneration: Int,
        attemptId: String,
        outcome: String,
        completedAt: Long,
        errorMessage: String?,
        terminalFailure: Boolean,
        runtimeReady: Boolean,
    ): SportSessionEntity? = mutateSession(
        sessionId,
        StartResultSessionUpdate(
            commandGeneration, attemptId, outcome, runtimeReady, completedAt, errorMessage, terminalFailure,
        ),
    )

    override suspend fun claimStopAttempt(
        sessionId: String,
        expectedVersion: Int,
        attemptId: String,
        claimedAt: Long,
    ): SportSessionEntity? = mutateSession(sessionId, ClaimStopAttemptUpdate(expectedVersion, claimedAt, attemptId))

    override suspend fun recordStopResult(
        sessionId: String,
        commandGeneration: Int,
        attemptId: String,
        outcome: String,
        errorMessage: String?,
        nextRetryAt: Long?,
        completedAt: Long,
    ): SportSessionEntity? = mutateSession(
        sessionId,
        StopResultSessionUpdate(outcome, commandGeneration, attemptId, errorMessage, completedAt, nextRetryAt),
    )

    override suspend fun recoverStopCommandState(
        sessionId: String,
        recoveredAt: Long,
    ): SportSessionEntity? = mutateSession(sessionId, RecoverStopCommandState(recoveredAt))

    /**
     * Like the other version-checked calls below, this passes the caller's expectedVersion into
     * the transform, and null tells the caller the update was not applied.
     */
    override suspend fun beginNextStopRound(
        sessionId: String,
        expectedVersion: Int,
        startedAt: Long,
    ): SportSessionEntity? = mutateSession(sessionId, BeginNextStopRoundUpdate(expectedVersion, startedAt))

    override suspend fun confirmMonitoringQuiet(
        sessionId: String,
        expectedVersion: Int,
        confirmedAt: Long,
    ): SportSessionEntity? = mutateSession(sessionId, ConfirmMonitoringQuietUpdate(expectedVersion, confirmedAt))

    override suspend fun releaseSportRealtimeDemand(
        sessionId: String,
        expectedVersion: Int,
        releasedAt: Long,
    ): SportSessionEntity? = mutateSession(sessionId, ReleaseSportRealtimeDemand(expectedVersion, releasedAt))

    /**
     * Does not use mutateSession. Instead it runs a top-level helper in its own transaction and
     * passes this instance so the helper can use the database.
     */
    override suspend fun finishStoppedSession(
        sessionId: String,
        expectedVersion: Int,
        status: SportSessionStatus,
        finishedAt: Long,
    ): SportSessionEntity? = withContext(dispatcherProvider.io) {
        db.withTransaction {
            finishStoppedSession(this@SportRepositoryImpl, sessionId, status, expectedVersion, finishedAt)
        }
    }

    override suspend fun requestPauseState(
        sessionId: String,
        paused: Boolean,
        requestedAt: Long,
    ): SportSessionEntity? = mutateSession(sessionId, RequestPauseState(paused, requestedAt))

    override suspend fun claimPauseAttempt(
        sessionId: String,
        expectedVersion: Int,
        attemptId: String,
        claimedAt: Long,
    ): SportSessionEntity? = mutateSession(sessionId, ClaimPauseAttemptUpdate(expectedVersion, claimedAt, attemptId))

    override suspend fun recordPauseResult(
        sessionId: String,
        commandGeneration: Int,
        attemptId: String,
        outcome: String,
        completedAt: Long,
    ): SportSessionEntity? = mutateSession(
        sessionId,
        PauseResultSessionUpdate(commandGeneration, attemptId, outcome, completedAt),
    )

    override suspend fun recoverPauseCommandState(
        sessionId: String,
        recoveredAt: Long,
    ): SportSessionEntity? = mutateSession(sessionId, RecoverPauseCommandState(recoveredAt))

    override suspend fun recordMonitoringEvent(
        sessionId: String,
        expectedVersion: Int,
        receivedAt: Long,
    ): SportSessionEntity? = mutateSession(sessionId, MonitoringEventSessionUpdate(expectedVersion, receivedAt))

    /**
     * Reads and writes for duplicate recovery happen inside one Room transaction, so they commit
     * or roll back together.
     */
    override suspend fun recoverDuplicateUnfinished(
        userId: Long,
        deviceId: String,
        recoveredAt: Long,
    ): SportSessionEntity? = withContext(dispatcherProvider.io) {
        db.withTransaction {
            recoverDuplicateUnfinishedSession(userId, deviceId, recoveredAt)
        }
    }

    private suspend fun createSessionIfAbsentInternal(
        userId: Long,
        deviceId: String,
        sportType: String,
        sdkSportType: Int,
        startTime: Long,
        startCommandResult: String,
    ): SportSessionEntity = withContext(dispatcherProvider.io) {
        // The lookup and the possible insert share this transaction, so a failure leaves no
        // partial row behind.
        db.withTransaction {
            createSessionIfAbsent(
                this@SportRepositoryImpl,
                userId,
                deviceId,
                sportType,
                sdkSportType,
                startTime,
                startCommandResult,
            )
        }
    }

    // Applies [transform] to the stored session inside a transaction. Null means the row is missing
    // or a guard refused the change; an unchanged row is returned without a write.
    private suspend fun mutateSession(
        sessionId: String,
        transform: (SportSessionEntity) -> SportSessionEntity?,
    ): SportSessionEntity? = withContext(dispatcherProvider.io) {
        // The block is built fresh for each call, and the transaction commits only if it returns
        // normally.
        db.withTransaction {
            MutateSessionBlock(this@SportRepositoryImpl, sessionId, transform)()
        }
    }

    override suspend fun requestStop(
        sessionId: String,
        requestedAt: Long,
        completion: SportStopCompletion,
    ): SportSessionEntity? = withContext(dispatcherProvider.io) {
        // Stop requests use their own transactional helper, which receives the completion value,
        // rather than a mutateSession transform.
        db.withTransaction {
            requestStopSession(sessionId, requestedAt, completion)
        }
    }

    /**
     * Reports true only when mutateSession returned a row. A missing session or a refused update
     * both give false.
     */
    override suspend fun scheduleStopRetry(
        sessionId: String,
        expectedVersion: Int,
        nextRetryAt: Long,
        errorMessage: String,
        updatedAt: Long,
    ): Boolean = mutateSession(
        sessionId,
        ScheduleStopRetryLambda(expectedVersion, updatedAt, nextRetryAt, errorMessage),
    ) != null

    /**
     * Uses the same non-null-means-applied convention as scheduleStopRetry.
     */
    override suspend fun recordStopObservationFailure(
        sessionId: String,
        expectedVersion: Int,
        errorMessage: String,
        nextRetryAt: Long?,
        completedAt: Long,
    ): Boolean = mutateSession(
        sessionId,
        StopObservationFailureSessionUpdate(expectedVersion, errorMessage, nextRetryAt, completedAt),
    ) != null

    override suspend fun appendRealtimeSample(
        sessionId: String,
        realtimeData: SportRealtimeData,
    ) {
        withContext(dispatcherProvider.io) {
            // A sample for an unknown session is dropped silently, without logging.
            val session = db.sportSessionDao().getById(sessionId) ?: return@withContext
            // Only sessions whose status is "active" and whose controlState is not "stopped"
            // accept samples. Anything else is logged as late and discarded.
            if (
                session.status != "active" ||
                session.controlState == "stopped"
            ) {
                AppLogger.d(
                    TAG,
                    "ignore late sport realtime sample: session=$sessionId, " +
                        "status=${session.status}, controlState=${session.controlState}",
                )
                return@withContext
            }
            // Samples are aggregated into fixed-size buckets aligned on the update time.
            val bucketStartTime = realtimeData.updatedAt / BUCKET_MILLIS * BUCKET_MILLIS
            // Example: updatedAt 1_000_037_500 gives a bucket start of 1_000_035_000 after integer
            // division and an end of 1_000_050_000. The end is exclusive of the next bucket's
            // start.
            val bucketEndTime = bucketStartTime + BUCKET_MILLIS
            val dao = db.sportRealtimeSampleDao()
            val currentBucket = dao.getBucket(sessionId, bucketStartTime)
            // The previous bucket is looked up only when a new bucket is about to be created,
            // because its raw end values become the new bucket's starting point.
            val previousBucket = if (currentBucket == null) {
                dao.getLatestBeforeBucket(sessionId, bucketStartTime)
            } else {
                null
            }

            // Sport-specific counters take precedence over the general ones. A heart rate of zero
            // or below counts as no reading.
            val rawStep = realtimeData.sportSteps ?: realtimeData.steps
            val rawCalories = realtimeData.sportCalories ?: realtimeData.calories
            val rawDistance = realtimeData.sportDistance ?: realtimeData.distance
            val heartRate = realtimeData.heartRate?.takeIf { it > 0 }
            // Row timestamps come from the phone clock, while bucket placement comes from the
            // data's updatedAt.
            val nowMillis = System.currentTimeMillis()

            // Logs only the first sample of each bucket, to avoid logging on every update.
            if (currentBucket == null) {
                AppLogger.d(
                    TAG,
                    "appendRealtimeSample: session=$sessionId, " +
                        "rawStep=$rawStep, rawCalorie=$rawCalories, rawDistance=$rawDistance, " +
                        "hr=$heartRate, recordTime=${realtimeData.recordTime}, " +
                        "bucket=$bucketStartTime",
                )
            }

            val entity = if (currentBucket == null) {
                // Example: if the previous bucket ended at 1200 steps and this sample reads 1250,
                // the start is 1200 and the delta is 50. A reading of 30 (below 1200) starts at 30
                // with a delta of 0. With no previous bucket, the start equals the reading.
                val stepStart = carriedBucketStart(previousBucket?.rawStepEnd, rawStep)
                val calorieStart = carriedBucketStart(previousBucket?.rawCalorieEnd, rawCalories)
                val distanceStart = carriedBucketStart(previousBucket?.rawDistanceEnd, rawDistance)
                // The local id is derived from the user, device, bucket start, sdk sport type and
                // session id. Every sample in the same bucket therefore maps to the same id.
                SportRealtimeSampleEntity(
                    localId = LocalIdGenerator.buildHealthRecordId(
                        userId = session.userId,
                        deviceId = session.deviceId,
                        type = "sport_realtime",
                        timestamp = bucketStartTime,
                        measureMode = session.sdkSportType,
                        source = session.localId,
                    ),
                    userId = session.userId,
                    deviceId = session.deviceId,
                    sessionId = session.localId,
                    sportType = session.sportType,
                    sdkSportType = session.sdkSportType,
                    bucketStartTime = bucketStartTime,
                    bucketEndTime = bucketEndTime,
                    sampleCount = 1,
                    heartRateAvg = heartRate,
                    heartRateMin = heartRate,
                    heartRateMax = heartRate,
                    stepDelta = delta(stepStart, rawStep),
                    calorieDelta = delta(calorieStart, rawCalories),
                    distanceDelta = delta(distanceStart, rawDistance),
                    rawStepStart = stepStart,
                    rawStepEnd = rawStep,
                    rawCalorieStart = calorieStart,
                    rawCalorieEnd = rawCalories,
                    rawDistanceStart = distanceStart,
                    rawDistanceEnd = rawDistance,
                    recordTimeStart = realtimeData.recordTime,
                    recordTimeEnd = realtimeData.recordTime,
                    bloodOxygenAvg = null, sbpAvg = null, dbpAvg = null, respirationRateAvg = null, tempAvg = null, ppiAvg = null, vo2maxAvg = null,
                    createdAt = nowMillis,
                    updatedAt = nowMillis,
                )
            } else {
                // When merging into an existing bucket, a stored start is kept, and filled from
                // this sample only if it was null. An end advances only on a non-null reading, and
                // each delta is recomputed from start to end.
                val nextSampleCount = currentBucket.sampleCount + 1
                // The bucket's average is updated incrementally from the old count before the
                // count is bumped. An absent reading leaves the average unchanged.
                val nextHeartRateAvg = mergeAvg(
                    currentAvg = currentBucket.heartRateAvg,
                    sampleCount = currentBucket.sampleCount,
                    newValue = heartRate,
                )
                val nextRawStepStart = currentBucket.rawStepStart ?: rawStep
                val nextRawCalorieStart = currentBucket.rawCalorieStart ?: rawCalories
                val nextRawDistanceStart = currentBucket.rawDistanceStart ?: rawDistance
                currentBucket.copy(
                    sampleCount = nextSampleCount,
                    heartRateAvg = nextHeartRateAvg,
                    heartRateMin = minPositive(currentBucket.heartRateMin, heartRate),
                    heartRateMax = maxPositive(currentBucket.heartRateMax, heartRate),
                    rawStepStart = nextRawStepStart,
                    rawStepEnd = rawStep ?: currentBucket.rawStepEnd,
                    rawCalorieStart = nextRawCalorieStart,
                    rawCalorieEnd = rawCalories ?: currentBucket.rawCalorieEnd,
                    rawDistanceStart = nextRawDistanceStart,
                    rawDistanceEnd = rawDistance ?: currentBucket.rawDistanceEnd,
                    stepDelta = delta(nextRawStepStart, rawStep ?: currentBucket.rawStepEnd),
                    calorieDelta = delta(nextRawCalorieStart, rawCalories ?: currentBucket.rawCalorieEnd),
                    distanceDelta = delta(nextRawDistanceStart, rawDistance ?: currentBucket.rawDistanceEnd),
                    recordTimeEnd = realtimeData.recordTime ?: currentBucket.recordTimeEnd,
                    updatedAt = nowMillis,
                )
            }
            // Writes either the new bucket or the merged copy. The read and this write are
            // separate DAO calls.
            dao.upsert(entity)
        }
    }

    override suspend fun syncActivityDailyFromHistory(
        userId: Long,
        deviceId: String,
        records: List<BleStepRecord>,
    ): Int = withContext(dispatcherProvider.io) {
        syncActivityDailyRecords(records, userId, deviceId)
    }

    override fun observeSessions(
        userId: Long,
        deviceId: String,
        startTime: Long,
        endTime: Long,
    ): Flow<List<SportSessionEntity>> {
        // distinctBy keeps the first row for each localId, so duplicates from the query never
        // reach SessionHistoryFlow.
        return SessionHistoryFlow(
            db.sportSessionDao().observeRange(userId, deviceId, startTime, endTime)
                .map { sessions -> sessions.distinctBy { it.localId } },
        ).flowOn(dispatcherProvider.io)
    }

    override fun observeSessionsByUser(
        userId: Long,
        startTime: Long,
        endTime: Long,
    ): Flow<List<SportSessionEntity>> =
        UserSessionHistoryFlow(
            db.sportSessionDao().observeRangeByUser(userId, startTime, endTime)
                .map { sessions -> sessions.distinctBy { it.localId } },
        ).flowOn(dispatcherProvider.io)

    override fun observeRealtimeSamples(sessionId: String): Flow<List<SportRealtimeSampleEntity>> {
        return db.sportRealtimeSampleDao().observeBySession(sessionId)
            .flowOn(dispatcherProvider.io)
    }

    override fun observeActivityDaily(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String,
    ): Flow<List<ActivityDailySummaryEntity>> =
        db.activityDailySummaryDao()
            .observeRange(userId, deviceId, startDate, endDate)
            .flowOn(dispatcherProvider.io)

    override fun observeActivityDailyWithRealtimeCompensation(
        userId: Long,
        deviceId: String,
        startTime: Long,
        endTime: Long,
    ): Flow<List<ActivityDailySummaryEntity>> {
        // The date keys are computed when the flow is created, but the rebuild runs on each
        // collection, right before the DAO observation starts.
        val startDate = activityDailySummaryRebuilder.dateKeyOf(startTime)
        val endDate = activityDailySummaryRebuilder.dateKeyOf(endTime)
        return flow {
            // The rebuild runs once per collection. Later emissions come only from the observed
            // summary rows, and no further rebuild happens.
            activityDailySummaryRebuilder.rebuildRange(userId, deviceId, startTime, endTime)
            emitAll(observeActivityDaily(userId, deviceId, startDate, endDate))
        }.flowOn(dispatcherProvider.io)
    }

    override fun observeTodayActivityDailyWithRealtimeCompensation(
        userId: Long,
        deviceId: String,
    ): Flow<ActivityDailySummaryEntity?> {
        // The day is fixed when this method is called, so a long-running collection keeps
        // reporting the same date key after midnight.
        val todayDateKey = activityDailySummaryRebuilder.dateKeyOf(System.currentTimeMillis())
        val todayRange = activityDailySummaryRebuilder.dayRange(todayDateKey)
        // From the rows of today's range, the map keeps the one whose dateKey equals today, or
        // emits null when there is none.
        return observeActivityDailyWithRealtimeCompensation(
            userId = userId,
            deviceId = deviceId,
            startTime = todayRange.first,
            endTime = todayRange.second,
        ).map { rows -> rows.firstOrNull { it.dateKey == todayDateKey } }
    }

    /**
     * Integer running mean. Example: an average of 80 over 3 samples plus a new 90 gives (240 +
     * 90) / 4 = 82, since the .5 is truncated. An existing count of zero or less simply adopts the
     * new value.
     */
    private fun mergeAvg(currentAvg: Int?, sampleCount: Int, newValue: Int?): Int? {
        if (newValue == null) return currentAvg
        if (currentAvg == null || sampleCount <= 0) return newValue
        return (currentAvg * sampleCount + newValue) / (sampleCount + 1)
    }

    /**
     * Nulls and readings of zero or below are ignored, and the result is null when nothing is
     * left. maxPositive follows the same rules.
     */
    private fun minPositive(a: Int?, b: Int?): Int? =
        listOfNotNull(a, b).filter { it > 0 }.minOrNull()

    private fun maxPositive(a: Int?, b: Int?): Int? =
        listOfNotNull(a, b).filter { it > 0 }.maxOrNull()

    /**
     * A missing endpoint gives 0, and so does a drop such as start 1200 and end 1180. Deltas are
     * therefore never negative.
     */
    private fun delta(start: Int?, end: Int?): Int =
        if (start == null || end == null) 0 else (end - start).coerceAtLeast(0)

    companion object {
        private const val TAG = "SportRepository"
        // Bucket width in milliseconds, used both to align bucket starts and to set bucket ends.
        private const val BUCKET_MILLIS = 15_000L
        private const val DATA_SOURCE_APP_ACTIVE = "app_active"
        private const val MAX_STOP_ATTEMPTS_PER_ROUND = 3
        // Recognized command outcome strings. Before a stop, the fold treats every outcome other
        // than success and explicit_failure as unknown.
        internal val COMMAND_OUTCOMES = setOf(
            "success",
            "explicit_failure",
            "unknown",
        )
        internal val PAUSE_COMMAND_TYPES = setOf("pause", "resume")
        // The five session statuses grouped as terminal.
        internal val TERMINAL_STATUSES = setOf(
            SportSessionStatus.COMPLETED,
            SportSessionStatus.INTERRUPTED,
            SportSessionStatus.FAILED,
            SportSessionStatus.INVALID,
            SportSessionStatus.ABANDONED,
        )
    }
}

/**
 * All three fields must match exactly. A null attemptId or commandType matches only a row whose
 * in-flight field is also null.
 */
internal fun SportSessionEntity.matchesCommand(
    commandGeneration: Int,
    attemptId: String?,
    commandType: String?,
): Boolean = this.commandGeneration == commandGeneration &&
    inFlightAttemptId == attemptId &&
    inFlightCommandType == commandType

/**
 * Clears all six in-flight fields but leaves commandGeneration unchanged. The caller supplies the
 * new stateVersion and update time.
 */
internal fun SportSessionEntity.clearCommandEnvelope(
    stateVersion: Int,
    updatedAt: Long,
): SportSessionEntity = copy(
    inFlightAttemptId = null,
    inFlightCommandType = null,
    inFlightCommandSentAt = null,
    inFlightCommandClaimedAt = null,
    inFlightCommandOutcome = null,
    inFlightCommandCompletedAt = null,
    updatedAt = updatedAt,
    stateVersion = stateVersion,
)

// Applies the recorded outcome of an in-flight start/pause/resume command before the session is stopped.
internal fun SportSessionEntity.foldPersistedCommandOutcomeBeforeStop(
    observedAt: Long,
): SportSessionEntity {
    // The completion time falls back to the row's updatedAt. This function does not clear the
    // in-flight fields, so callers still see the command envelope afterwards.
    val commandType = inFlightCommandType
    val outcome = inFlightCommandOutcome
    val completedAt = inFlightCommandCompletedAt ?: updatedAt
    return when (commandType) {
        "start" -> when (outcome) {
            "success" -> copy(
                startCommandResult = "success",
                startErrorMessage = null,
                startSucceededAt = startSucceededAt ?: completedAt,
            )

            "explicit_failure" -> copy(startCommandResult = "failed")

            else -> if (inFlightCommandSentAt != null) {
                // Only a command that was actually sent becomes "unknown", and the first detection
                // time is kept. A command that was claimed but never sent leaves the row as it
                // was.
                copy(
                    startCommandResult = "unknown",
                    startOutcomeUnknownAt = startOutcomeUnknownAt ?: observedAt,
                )
            } else {
                this
            }
        }

        "pause",
        "resume",
        -> {
            // On success the confirmed state follows the command. On explicit failure, a desired
            // state that has since moved away from the command is kept; otherwise it is rolled
            // back to the confirmed state. Example: a failed pause with desired true and confirmed
            // false resets desired to false.
            val desired = commandType == "pause"
            val changed = pauseDesired != desired
            when (outcome) {
                "success" -> copy(pauseConfirmed = desired)

                "explicit_failure" -> copy(
                    pauseDesired = if (changed) pauseDesired else pauseConfirmed,
                )

                else -> this
            }
        }

        else -> this
    }
}

internal fun summarizeSportAtStop(
    session: SportSessionEntity,
    samples: List<SportRealtimeSampleEntity>,
    stopRequestedAt: Long,
): SportStopSnapshot {
    // The duration is measured up to the stop request, clamped at zero, and truncated to whole
    // seconds. For example, 95_500 ms gives 95. The policy then adjusts it using the latest
    // recordTimeEnd across the buckets.
    val durationSeconds = ((stopRequestedAt - session.startTime).coerceAtLeast(0L) / 1_000L).toInt()
    val safeDuration = SportSessionValidityPolicy.activeDurationSeconds(
        samples.mapNotNull { it.recordTimeEnd }.maxOrNull(),
        durationSeconds,
    )
    return SportStopSnapshot(
        durationSeconds = safeDuration,
        steps = samples.mapNotNull { it.rawStepEnd }.maxOrNull() ?: samples.sumOf { it.stepDelta },
        calories = samples.mapNotNull { it.rawCalorieEnd }.maxOrNull()
            ?: samples.sumOf { it.calorieDelta },
        distance = samples.mapNotNull { it.rawDistanceEnd }.maxOrNull()
            ?: samples.sumOf { it.distanceDelta },
        heartRate = summarizeHeartRate(samples),
    )
}

/**
 * Rebuilds a snapshot from the totals already stored on the session, mapping caloriesKcal and
 * distanceMeters onto the snapshot fields.
 */
internal fun SportSessionEntity.toPersistedStopSnapshot(): SportStopSnapshot =
    SportStopSnapshot(
        durationSeconds = durationSeconds,
        steps = steps,
        calories = caloriesKcal,
        distance = distanceMeters,
        heartRate = SportHeartRateSummary(avgHeartRate, minHeartRate, maxHeartRate),
    )

internal fun SportSessionEntity.isVisibleInHistory(): Boolean {
    // The stored sport type string is tried first, and the sdk code is used only when it does not
    // resolve.
    val type = AppSportType.fromDbValue(sportType) ?: AppSportType.fromSdkType(sdkSportType)
    return shouldShowSportSessionInHistory(status, controlState, type, durationSeconds, steps)
}

/**
 * A missing reading carries the previous end forward. A reading below the previous end is treated
 * as a counter reset and starts fresh. Otherwise the previous end is used, or the reading itself
 * when there was none.
 */
internal fun carriedBucketStart(
    previousEnd: Int?,
    current: Int?,
): Int? {
    if (current == null) return previousEnd
    if (previousEnd != null && current < previousEnd) return current
    return previousEnd ?: current
}

// The average is weighted by each sample's count; min and max ignore non-positive readings.
internal fun summarizeHeartRate(
    samples: List<SportRealtimeSampleEntity>,
): SportHeartRateSummary {
    // Buckets with no positive average or no positive count are left out of the weighting.
    val weightedSamples = samples.mapNotNull { sample ->
        val average = sample.heartRateAvg?.takeIf { it > 0 } ?: return@mapNotNull null
        val count = sample.sampleCount.takeIf { it > 0 } ?: return@mapNotNull null
        average to count
    }
    // Sums are taken in Long before dividing. Example: buckets averaging 80 over 3 samples and 100
    // over 1 give (240 + 100) / 4 = 85.
    val totalWeight = weightedSamples.sumOf { (_, count) -> count.toLong() }
    val weightedAverage = if (totalWeight > 0L) {
        (weightedSamples.sumOf { (average, count) -> average.toLong() * count } / totalWeight).toInt()
    } else {
        null
    }
    return SportHeartRateSummary(
        average = weightedAverage,
        minimum = samples.mapNotNull { it.heartRateMin }.filter { it > 0 }.minOrNull(),
        maximum = samples.mapNotNull { it.heartRateMax }.filter { it > 0 }.maxOrNull(),
    )
}

/**
 * Any of these three stop outcomes counts as a successful stop. All other strings do not.
 */
internal fun String.isSuccessfulSportStop(): Boolean =
    this == "success" ||
        this == "timeout" ||
        this == "stop_sent_background"
