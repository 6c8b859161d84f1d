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

/**
 * Every state-changing call is a guarded update of one session row. When a guard fails, the row
 * stays as it was and the call returns null (or false), so callers must treat null as "lost the
 * race or stale input" rather than "missing row".
 */
class SportRepositoryImpl(
    internal val db: AppDatabase,
    private val dispatcherProvider: DispatcherProvider,
    appDateProvider: AppDateProvider? = null,
) : SportRepository {

    internal val activityDailySummaryRebuilder =
        ActivityDailySummaryRebuilder(db, appDateProvider)

    override suspend fun getSession(sessionId: String): SportSessionEntity? {
        return withContext(dispatcherProvider.io) {
            db.sportSessionDao().getById(sessionId)
        }
    }

    override fun observeSession(sessionId: String): Flow<SportSession?> =
        db.sportSessionDao().observeById(sessionId)
            .map { session -> session?.toDomainSession() }
            .flowOn(dispatcherProvider.io)

    override suspend fun createSessionIfAbsent(
        userId: Long,
        deviceId: String,
        sportType: String,
        sdkSportType: Int,
        startTime: Long,
    ): SportSessionEntity {
        // New sessions begin with a pending start command result.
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

    override suspend fun claimStartAttempt(
        sessionId: String,
        expectedVersion: Int,
        attemptId: String,
        claimedAt: Long,
    ): SportSessionEntity? = mutateSession(sessionId) { session ->
        if (
            session.status != SportSessionStatus.STARTING.storedValue ||
            session.controlState != SportControlState.WAITING_START_COMMAND.storedValue ||
            session.startCommandAttemptId != null ||
            session.revision != expectedVersion
        ) {
            return@mutateSession session
        }
        // The attempt id doubles as the control nonce while the start is in progress.
        session.copy(
            startCommandAttemptId = attemptId,
            startCommandClaimedAt = claimedAt,
            startCommandSentAt = null,
            startCommandCompletedAt = null,
            startCommandResult = SportCommandOutcome.PENDING.storedValue,
            controlNonce = attemptId,
            updatedAt = claimedAt,
        )
    }

    override suspend fun markCommandSent(
        sessionId: String,
        commandGeneration: Int,
        attemptId: String,
        commandType: String,
        sentAt: Long,
    ): SportSessionEntity? = mutateSession(
        sessionId,
    ) { session ->
        when (commandType) {
            "start" -> {
                // Marking is one-shot. Once a sent time is stored, later calls leave the row
                // unchanged.
                if (
                    session.startCommandAttemptId != attemptId ||
                    session.startCommandGeneration != commandGeneration ||
                    session.startCommandResult != SportCommandOutcome.PENDING.storedValue ||
                    session.startCommandSentAt != null
                ) return@mutateSession session
                session.copy(
                    startCommandSentAt = sentAt,
                    updatedAt = sentAt,
                )
            }
            "stop" -> {
                if (
                    session.stopCommandAttemptId != attemptId ||
                    session.stopCommandGeneration != commandGeneration ||
                    session.stopCommandResult != SportCommandOutcome.PENDING.storedValue ||
                    session.stopCommandSentAt != null
                ) return@mutateSession session
                session.copy(
                    stopCommandSentAt = sentAt,
                    updatedAt = sentAt,
                )
            }
            else -> {
                if (
                    session.pauseCommandAttemptId != attemptId ||
                    session.pauseCommandGeneration != commandGeneration ||
                    session.pauseCommandType != commandType ||
                    session.pauseCommandResult != SportCommandOutcome.PENDING.storedValue ||
                    session.pauseCommandSentAt != null
                ) {
                    return@mutateSession session
                }
                session.copy(
                    pauseCommandSentAt = sentAt,
                    updatedAt = sentAt,
                )
            }
        }
    }

    override suspend fun recordCommandOutcome(
        sessionId: String,
        commandGeneration: Int,
        attemptId: String,
        commandType: String,
        outcome: String,
        completedAt: Long,
    ): SportSessionEntity? = mutateSession(
        sessionId,
    ) { session ->
        if (commandType in PAUSE_COMMAND_TYPES) {
            if (
                session.pauseCommandAttemptId != attemptId ||
                session.pauseCommandGeneration != commandGeneration ||
                session.pauseCommandType != commandType ||
                session.pauseCommandResult != SportCommandOutcome.PENDING.storedValue ||
                outcome !in COMMAND_OUTCOMES
            ) return@mutateSession session
            return@mutateSession session.copy(
                pauseCommandCompletedAt = completedAt,
                pauseCommandResult = outcome,
                updatedAt = completedAt,
            )
        }
        when (commandType) {
            "start" -> {
                if (
                    session.startCommandAttemptId != attemptId ||
                    session.startCommandGeneration != commandGeneration ||
                    session.startCommandResult != SportCommandOutcome.PENDING.storedValue ||
                    outcome !in COMMAND_OUTCOMES
                ) return@mutateSession session
                return@mutateSession session.copy(
                    startCommandCompletedAt = completedAt,
                    startCommandResult = outcome,
                    updatedAt = completedAt,
                    controlNonce = null,
                    controlLeaseExpiresAt = null,
                )
            }
            "stop" -> {
                if (
                    session.stopCommandAttemptId != attemptId ||
                    session.stopCommandGeneration != commandGeneration ||
                    session.stopCommandResult != SportCommandOutcome.PENDING.storedValue ||
                    outcome !in COMMAND_OUTCOMES
                ) return@mutateSession session
                return@mutateSession session.copy(
                    stopCommandCompletedAt = completedAt,
                    stopCommandResult = outcome,
                    updatedAt = completedAt,
                    controlLeaseExpiresAt = null,
                    stopNextRetryAt = null,
                )
            }
            else -> error("Unknown sport command type: $commandType")
        }
    }

    override suspend fun releaseUnsentCommandClaim(
        sessionId: String,
        commandGeneration: Int,
        attemptId: String,
        commandType: String,
        releasedAt: Long,
    ): SportSessionEntity? = mutateSession(sessionId) { session ->
        when (commandType) {
            "start" -> {
                // Only a claim that was never sent can be released. The result becomes unknown and
                // the attempt id is cleared, so the same command can be claimed again.
                if (
                    session.startCommandAttemptId != attemptId ||
                    session.startCommandGeneration != commandGeneration ||
                    session.startCommandSentAt != null ||
                    session.startCommandResult != SportCommandOutcome.PENDING.storedValue
                ) return@mutateSession session
                session.copy(
                    startCommandAttemptId = null,
                    startCommandClaimedAt = null,
                    startCommandSentAt = null,
                    startCommandCompletedAt = null,
                    startCommandResult = SportCommandOutcome.UNKNOWN.storedValue,
                    controlNonce = null,
                    updatedAt = releasedAt,
                )
            }
            "stop" -> {
                if (
                    session.stopCommandAttemptId != attemptId ||
                    session.stopCommandGeneration != commandGeneration ||
                    session.stopCommandSentAt != null ||
                    session.stopCommandResult != SportCommandOutcome.PENDING.storedValue
                ) return@mutateSession session
                session.copy(
                    stopCommandAttemptId = null,
                    stopCommandClaimedAt = null,
                    stopCommandSentAt = null,
                    stopCommandCompletedAt = null,
                    stopCommandResult = SportCommandOutcome.UNKNOWN.storedValue,
                    controlLeaseExpiresAt = null,
                    stopNextRetryAt = null,
                    updatedAt = releasedAt,
                )
            }
            else -> {
                if (
                    session.pauseCommandAttemptId != attemptId ||
                    session.pauseCommandGeneration != commandGeneration ||
                    session.pauseCommandType != commandType ||
                    session.pauseCommandSentAt != null ||
                    session.pauseCommandResult != SportCommandOutcome.PENDING.storedValue
                ) {
                    return@mutateSession session
                }
                session.copy(
                    pauseCommandAttemptId = null,
                    pauseCommandType = null,
                    pauseCommandClaimedAt = null,
                    pauseCommandSentAt = null,
                    pauseCommandCompletedAt = null,
                    pauseCommandResult = SportCommandOutcome.UNKNOWN.storedValue,
                    updatedAt = releasedAt,
                )
            }
        }
    }

    override suspend fun recoverStartOutcomeUnknown(sessionId: String, detectedAt: Long): SportSessionEntity? =
        mutateSession(
            sessionId,
        ) { session ->
            if (
                session.status != "starting" ||
                session.controlState != SportControlState.WAITING_START_COMMAND.storedValue ||
                session.startCommandResult != SportCommandOutcome.PENDING.storedValue ||
                session.startCommandSentAt != null
            ) return@mutateSession session
            // endTime and duration keep any value already stored. A detection time before
            // startTime gives duration 0, for example startTime 10_000 with detectedAt 9_000.
            session.copy(
                status = SportSessionStatus.INTERRUPTED.storedValue,
                controlState = SportControlState.STOPPED.storedValue,
                startCommandResult = SportCommandOutcome.UNKNOWN.storedValue,
                startCommandCompletedAt = detectedAt,
                stopReason = "host_crash_start_outcome_unknown",
                endTime = session.endTime ?: detectedAt,
                duration = session.duration
                    ?: (detectedAt - session.startTime).coerceAtLeast(0L),
                controlNonce = null,
                updatedAt = detectedAt,
            )
        }

    override suspend fun recoverStartCommandState(
        sessionId: String,
        recoveredAt: Long,
        activeLeaseRestored: Boolean,
    ): SportSessionEntity? =
        mutateSession(
            sessionId,
        ) { session ->
            if (
                session.status != SportSessionStatus.STARTING.storedValue ||
                session.controlState != SportControlState.WAITING_START_COMMAND.storedValue
            ) return@mutateSession session
            // With a restored lease, the unsent claim is cleared and the session stays starting.
            // Since startCommandAttemptId becomes null, claimStartAttempt can claim again.
            if (activeLeaseRestored) {
                return@mutateSession session.copy(
                    startCommandAttemptId = null,
                    startCommandClaimedAt = null,
                    startCommandSentAt = null,
                    startCommandCompletedAt = null,
                    startCommandResult = SportCommandOutcome.UNKNOWN.storedValue,
                    controlNonce = null,
                    updatedAt = recoveredAt,
                )
            }
            // Without a restored lease, only a claimed-but-unsent start is interrupted. If nothing
            // was claimed, or the command already went out, the row is left for the result path.
            if (session.startCommandAttemptId == null || session.startCommandSentAt != null) {
                return@mutateSession session
            }
            session.copy(
                status = SportSessionStatus.INTERRUPTED.storedValue,
                controlState = SportControlState.STOPPED.storedValue,
                startCommandResult = SportCommandOutcome.UNKNOWN.storedValue,
                startCommandCompletedAt = recoveredAt,
                stopReason = "host_crash_start_outcome_unknown",
                endTime = session.endTime ?: recoveredAt,
                duration = session.duration
                    ?: (recoveredAt - session.startTime).coerceAtLeast(0L),
                controlNonce = null,
                updatedAt = recoveredAt,
            )
        }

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
    ) { session ->
        if (
            session.status != SportSessionStatus.STARTING.storedValue ||
            session.controlState != SportControlState.WAITING_START_COMMAND.storedValue ||
            session.startCommandAttemptId != attemptId ||
            session.startCommandGeneration != commandGeneration ||
            session.startCommandResult != SportCommandOutcome.PENDING.storedValue ||
            outcome !in COMMAND_OUTCOMES
        ) return@mutateSession session
        // A terminal failure wins over runtimeReady. The session is closed with an end time and a
        // duration clamped at zero.
        if (terminalFailure) {
            return@mutateSession session.copy(
                status = SportSessionStatus.FAILED.storedValue,
                controlState = SportControlState.STOPPED.storedValue,
                startCommandCompletedAt = completedAt,
                startCommandResult = outcome,
                errorMessage = errorMessage,
                endTime = completedAt,
                duration = (completedAt - session.startTime).coerceAtLeast(0L),
                controlNonce = null,
                updatedAt = completedAt,
            )
        }
        // When the runtime is not ready, the status stays starting and the nonce is kept. The
        // guard then no longer matches WAITING_START_COMMAND, so a repeated result for the same
        // attempt is ignored.
        if (!runtimeReady) {
            return@mutateSession session.copy(
                startCommandCompletedAt = completedAt,
                startCommandResult = outcome,
                controlState = SportControlState.WAITING_RUNTIME.storedValue,
                errorMessage = null,
                updatedAt = completedAt,
            )
        }
        session.copy(
            status = SportSessionStatus.ACTIVE.storedValue,
            controlState = SportControlState.ACTIVE.storedValue,
            startCommandCompletedAt = completedAt,
            startCommandResult = outcome,
            errorMessage = null,
            controlNonce = null,
            controlLeaseExpiresAt = null,
            updatedAt = completedAt,
        )
    }

    override suspend fun claimStopAttempt(
        sessionId: String,
        expectedVersion: Int,
        attemptId: String,
        claimedAt: Long,
    ): SportSessionEntity? = mutateSession(sessionId) { session ->
        if (
            session.status != "active" ||
            session.controlState != SportControlState.ACTIVE.storedValue ||
            (session.stopRequestedAt == null &&
                session.userPausedAt == null &&
                session.connectionPausedAt == null &&
                session.recoveryState != SportRecoveryState.MONITORING.storedValue) ||
            session.stopCommandAttemptId != null ||
            session.stopMonitoringVersion != expectedVersion
        ) return@mutateSession session
        // The claim bumps stopCommandGeneration, so the caller must pass the old generation plus
        // one to markCommandSent and recordStopResult. expectedVersion is checked against
        // stopMonitoringVersion, not the stop generation.
        session.copy(
            controlState = "stopping",
            stopCommandAttemptId = attemptId,
            stopCommandClaimedAt = claimedAt,
            stopCommandSentAt = null,
            stopCommandCompletedAt = null,
            stopCommandResult = SportCommandOutcome.PENDING.storedValue,
            stopCommandGeneration = session.stopCommandGeneration + 1,
            controlNonce = attemptId,
            controlLeaseExpiresAt = claimedAt + STOP_COMMAND_LEASE_MS,
            updatedAt = claimedAt,
        )
    }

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
    ) { session ->
        if (
            session.controlState != "stopping" ||
            session.stopCommandAttemptId != attemptId ||
            session.stopCommandGeneration != commandGeneration ||
            session.stopCommandResult != SportCommandOutcome.PENDING.storedValue ||
            outcome !in COMMAND_OUTCOMES
        ) return@mutateSession session

        // A successful stop only finishes the command here when monitoring has already been
        // confirmed for this generation or a later one. The control state stays "stopping".
        if (
            outcome == SportCommandOutcome.SUCCESS.storedValue &&
            session.stopMonitoringVersion >= session.stopCommandGeneration &&
            session.stopMonitoringConfirmedAt != null
        ) {
            return@mutateSession session.copy(
                stopCommandCompletedAt = completedAt,
                stopCommandResult = outcome,
                controlNonce = null,
                controlLeaseExpiresAt = null,
                stopNextRetryAt = null,
                updatedAt = completedAt,
            )
        }

        // Any other outcome, including an unconfirmed success, moves the session into monitoring.
        // On success, the message "monitoring_confirm_pending" replaces the caller's error.
        session.copy(
            stopCommandCompletedAt = completedAt,
            stopCommandResult = outcome,
            controlState = SportControlState.MONITORING.storedValue,
            recoveryState = SportRecoveryState.MONITORING.storedValue,
            errorMessage = if (outcome == SportCommandOutcome.SUCCESS.storedValue) {
                "monitoring_confirm_pending"
            } else {
                errorMessage
            },
            controlNonce = null,
            controlLeaseExpiresAt = null,
            stopNextRetryAt = nextRetryAt,
            updatedAt = completedAt,
        )
    }

    override suspend fun recoverStopCommandState(
        sessionId: String,
        recoveredAt: Long,
    ): SportSessionEntity? = mutateSession(
        sessionId,
    ) { session ->
        if (
            session.status != SportSessionStatus.ACTIVE.storedValue ||
            session.controlState != SportControlState.STOPPING.storedValue ||
            session.stopCommandAttemptId == null ||
            session.stopCommandSentAt != null
        ) return@mutateSession session
        session.copy(
            controlState = SportControlState.ACTIVE.storedValue,
            stopCommandResult = SportCommandOutcome.UNKNOWN.storedValue,
            stopCommandCompletedAt = recoveredAt,
            stopNextRetryAt = recoveredAt + STOP_COMMAND_RETRY_BACKOFF_MS,
            controlNonce = null,
            controlLeaseExpiresAt = null,
            updatedAt = recoveredAt,
        )
    }

    override suspend fun beginNextStopRound(
        sessionId: String,
        expectedVersion: Int,
        startedAt: Long,
    ): SportSessionEntity? = mutateSession(
        sessionId,
    ) { session ->
        if (
            session.controlState != SportControlState.MONITORING.storedValue ||
            !session.needsMonitoringObservationRenewal(expectedVersion, startedAt) ||
            session.stopMonitoringCommandAttemptId != null ||
            session.stopMonitoringCommandClaimedAt != null ||
            session.stopMonitoringCommandSentAt != null ||
            session.stopMonitoringCommandCompletedAt != null
        ) return@mutateSession session

        // Round numbering never goes backwards. For example, stored version 3 with expectedVersion
        // 1 starts round 4, and stored version 2 with expectedVersion 5 starts round 6.
        val expiredRoundFailure =
            expectedVersion > 0 &&
            expectedVersion == session.stopMonitoringVersion &&
            session.stopMonitoringCommandResult == SportCommandOutcome.FAILURE.storedValue
        val round = if (expiredRoundFailure) {
            expectedVersion + 1
        } else {
            maxOf(session.stopMonitoringVersion, expectedVersion) + 1
        }
        val startTicks = session.startTime.millisToBleTicks()
        val endTicks = startedAt.millisToBleTicks()
        // Non-positive or reversed tick bounds leave controlState in monitoring but mark recovery
        // as interrupted, and no new round is started.
        if (startTicks <= 0L || endTicks <= 0L || endTicks < startTicks) {
            return@mutateSession session.copy(
                recoveryState = SportRecoveryState.INTERRUPTED.storedValue,
                recoveryError = "missing_monitoring_time",
                updatedAt = startedAt,
            )
        }
        session.copy(
            stopMonitoringVersion = round,
            stopMonitoringStartTicks = startTicks,
            stopMonitoringEndTicks = endTicks,
            stopMonitoringCursor = if (
                startTicks == session.stopMonitoringStartTicks &&
                session.stopMonitoringCursor > session.stopMonitoringStartTicks &&
                session.stopMonitoringCursor <= endTicks
            ) session.stopMonitoringCursor else startTicks,
            stopMonitoringCommandResult = SportCommandOutcome.PENDING.storedValue,
            stopMonitoringCommandAttemptId = null,
            stopMonitoringCommandSentAt = null,
            stopMonitoringCommandCompletedAt = null,
            stopMonitoringEntryActivity = session.stopMonitoringEntryActivity.incrementCounter(),
            stopMonitoringRoundCompletedAt = null,
            stopMonitoringConfirmedAt = null,
            recoveryState = SportRecoveryState.MONITORING.storedValue,
            recoveryError = null,
            updatedAt = startedAt,
        )
    }

    override suspend fun confirmMonitoringQuiet(
        sessionId: String,
        expectedVersion: Int,
        confirmedAt: Long,
    ): SportSessionEntity? = mutateSession(
        sessionId,
    ) { session ->
        if (
            session.controlState != SportControlState.MONITORING.storedValue ||
            !session.needsMonitoringObservationRenewal(expectedVersion, confirmedAt) ||
            session.stopMonitoringVersion != expectedVersion ||
            session.stopMonitoringCommandResult != SportCommandOutcome.SUCCESS.storedValue ||
            session.stopMonitoringCommandAttemptId != null ||
            (session.stopMonitoringRoundCompletedAt == null &&
                session.stopMonitoringConfirmedAt == null)
        ) return@mutateSession session
        // An earlier round-completion time is kept, and only the confirmation time moves.
        session.copy(
            stopMonitoringRoundCompletedAt =
                session.stopMonitoringRoundCompletedAt ?: confirmedAt,
            stopMonitoringConfirmedAt = confirmedAt,
            errorMessage = null,
            updatedAt = confirmedAt,
        )
    }

    override suspend fun releaseSportRealtimeDemand(
        sessionId: String,
        expectedVersion: Int,
        releasedAt: Long,
    ): SportSessionEntity? = mutateSession(
        sessionId,
    ) { session ->
        val monitoringCommandTerminal = session.stopMonitoringCommandResult != SportCommandOutcome.PENDING.storedValue ||
            session.stopMonitoringCommandAttemptId != null
        if (
            session.controlState != SportControlState.MONITORING.storedValue ||
            !session.needsMonitoringObservationRenewal(expectedVersion, releasedAt) ||
            session.stopMonitoringVersion != expectedVersion ||
            !monitoringCommandTerminal ||
            session.stopMonitoringEntryActivityCompletedAt != null ||
            session.stopMonitoringConfirmedAt == null
        ) return@mutateSession session
        // Demand is released once per round, and only after monitoring is confirmed quiet.
        session.copy(stopMonitoringEntryActivityCompletedAt = releasedAt, updatedAt = releasedAt)
    }

    override suspend fun finishStoppedSession(
        sessionId: String,
        expectedVersion: Int,
        status: SportSessionStatus,
        finishedAt: Long,
    ): SportSessionEntity? = withContext(dispatcherProvider.io) {
        // Runs inside one transaction so the stop finish is written atomically.
        db.withTransaction {
            finishStoppedSessionInTransaction(sessionId, status, expectedVersion, finishedAt)
        }
    }

    override suspend fun requestPauseState(
        sessionId: String,
        paused: Boolean,
        requestedAt: Long,
    ): SportSessionEntity? = mutateSession(sessionId) { session ->
        if (
            session.status != "active" ||
            session.controlState == "stopped"
        ) return@mutateSession session
        // A repeated pause keeps the first pause time. Any resume clears it.
        session.copy(
            userPausedAt = if (paused) session.userPausedAt ?: requestedAt else null,
            updatedAt = requestedAt,
        )
    }

    override suspend fun claimPauseAttempt(
        sessionId: String,
        expectedVersion: Int,
        attemptId: String,
        claimedAt: Long,
    ): SportSessionEntity? = mutateSession(sessionId) { session ->
        if (
            session.status != "active" ||
            session.controlState != SportControlState.ACTIVE.storedValue ||
            session.pauseCommandAttemptId != null ||
            session.pauseCommandGeneration != expectedVersion
        ) return@mutateSession session
        // The command type is taken from userPausedAt at claim time. The generation is bumped, so
        // later calls must pass the old value plus one.
        session.copy(
            pauseCommandAttemptId = attemptId,
            pauseCommandType = if (session.userPausedAt != null) "pause" else "resume",
            pauseCommandGeneration = session.pauseCommandGeneration + 1,
            pauseCommandClaimedAt = claimedAt,
            pauseCommandSentAt = null,
            pauseCommandCompletedAt = null,
            pauseCommandResult = SportCommandOutcome.PENDING.storedValue,
            updatedAt = claimedAt,
        )
    }

    override suspend fun recordPauseResult(
        sessionId: String,
        commandGeneration: Int,
        attemptId: String,
        outcome: String,
        completedAt: Long,
    ): SportSessionEntity? = mutateSession(sessionId) { session ->
        if (
            session.pauseCommandAttemptId != attemptId ||
            session.pauseCommandGeneration != commandGeneration ||
            session.pauseCommandResult != SportCommandOutcome.PENDING.storedValue ||
            outcome !in COMMAND_OUTCOMES
        ) return@mutateSession session
        // Unlike start and stop, a finished pause clears its attempt id, which lets the next
        // claimPauseAttempt pass its null-attempt check.
        session.copy(
            pauseCommandAttemptId = null,
            pauseCommandCompletedAt = completedAt,
            pauseCommandResult = outcome,
            updatedAt = completedAt,
        )
    }

    override suspend fun recoverPauseCommandState(
        sessionId: String,
        recoveredAt: Long,
    ): SportSessionEntity? = mutateSession(sessionId) { session ->
        if (
            session.pauseCommandAttemptId == null ||
            session.pauseCommandSentAt != null
        ) return@mutateSession session
        session.copy(
            pauseCommandAttemptId = null,
            pauseCommandType = null,
            pauseCommandClaimedAt = null,
            pauseCommandCompletedAt = recoveredAt,
            pauseCommandResult = SportCommandOutcome.UNKNOWN.storedValue,
            updatedAt = recoveredAt,
        )
    }

    override suspend fun recordMonitoringEvent(
        sessionId: String,
        expectedVersion: Int,
        receivedAt: Long,
    ): SportSessionEntity? = mutateSession(sessionId) { session ->
        if (
            session.controlState != SportControlState.MONITORING.storedValue ||
            session.stopMonitoringVersion != expectedVersion
        ) return@mutateSession session
        // Any device event during monitoring drops the quiet confirmation. This blocks
        // releaseSportRealtimeDemand and the confirmed-success path of recordStopResult until the
        // next confirmMonitoringQuiet.
        session.copy(
            stopMonitoringConfirmedAt = null,
            updatedAt = receivedAt,
        )
    }

    override suspend fun recoverDuplicateUnfinished(
        userId: Long,
        deviceId: String,
        recoveredAt: Long,
    ): SportSessionEntity? = withContext(dispatcherProvider.io) {
        // Runs inside one transaction so duplicate recovery for this user and device is applied as
        // a unit.
        db.withTransaction {
            recoverDuplicateUnfinishedInTransaction(userId, deviceId, recoveredAt)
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
        db.withTransaction {
            createSessionIfAbsentInTransaction(
                userId,
                deviceId,
                sportType,
                sdkSportType,
                startTime,
                startCommandResult,
            )
        }
    }

    // Applies [transform] to the stored session inside a transaction; returns null when nothing changed.
    private suspend fun mutateSession(
        sessionId: String,
        transform: (SportSessionEntity) -> SportSessionEntity?,
    ): SportSessionEntity? = withContext(dispatcherProvider.io) {
        db.withTransaction {
            val dao = db.sportSessionDao()
            val current = dao.getById(sessionId) ?: return@withTransaction null
            val updated = transform(current)
            // Read, transform and write share one Room transaction, so each guard is checked
            // against the row as it stands when the update is written.
            if (updated == null || updated == current) return@withTransaction null
            dao.update(updated)
            updated
        }
    }

    override suspend fun requestStop(
        sessionId: String,
        requestedAt: Long,
        completion: SportStopCompletion,
    ): SportSessionEntity? = withContext(dispatcherProvider.io) {
        db.withTransaction {
            requestStopInTransaction(sessionId, requestedAt, completion)
        }
    }

    override suspend fun scheduleStopRetry(
        sessionId: String,
        expectedVersion: Int,
        nextRetryAt: Long,
        errorMessage: String?,
        updatedAt: Long,
    ): Boolean = mutateSession(sessionId) { session ->
        val stopInFlight = session.stopCommandSentAt != null &&
            session.stopCommandCompletedAt == null
        // A retry may still be scheduled after a stop "succeeded" when monitoring has not
        // confirmed that generation yet.
        val terminalSuccessWithoutConfirmation =
            session.stopCommandResult == SportCommandOutcome.SUCCESS.storedValue &&
                (session.stopMonitoringVersion < session.stopCommandGeneration ||
                    session.stopMonitoringConfirmedAt == null)
        if (
            session.status != "active" ||
            session.controlState == "stopped" ||
            session.stopRequestedAt == null ||
            session.stopMonitoringVersion != expectedVersion ||
            stopInFlight ||
            (session.stopCommandAttemptId != null &&
                !terminalSuccessWithoutConfirmation)
        ) return@mutateSession session
        session.copy(
            stopNextRetryAt = nextRetryAt,
            errorMessage = errorMessage,
            updatedAt = updatedAt,
        )
    } != null

    override suspend fun recordStopObservationFailure(
        sessionId: String,
        expectedVersion: Int,
        errorMessage: String?,
        nextRetryAt: Long?,
        completedAt: Long,
    ): Boolean = mutateSession(sessionId) { session ->
        val stopInFlight = session.stopCommandSentAt != null &&
            session.stopCommandCompletedAt == null
        // While a stop attempt id is still held, the guard rejects any changed value, and an
        // identical call falls through to the unchanged-row branch. So with a held attempt this
        // call always returns false.
        val valueChanged = session.stopCommandCompletedAt != completedAt ||
            session.stopCommandResult != SportCommandOutcome.FAILURE.storedValue ||
            session.stopNextRetryAt != nextRetryAt ||
            session.errorMessage != errorMessage
        if (
            session.status != "active" ||
            session.controlState == "stopped" ||
            session.stopRequestedAt == null ||
            session.stopMonitoringVersion != expectedVersion ||
            session.stopMonitoringConfirmedAt != null ||
            stopInFlight ||
            (session.stopCommandAttemptId != null && valueChanged)
        ) return@mutateSession session
        // A repeat for the same failed completion only refreshes the error and the retry time. If
        // neither differs, the row is returned unchanged and the call reports false.
        if (
            session.stopCommandCompletedAt == completedAt &&
            session.stopCommandResult == SportCommandOutcome.FAILURE.storedValue
        ) {
            val errorChanged = session.errorMessage != errorMessage ||
                session.stopNextRetryAt != nextRetryAt
            return@mutateSession if (errorChanged) {
                session.copy(
                    stopNextRetryAt = nextRetryAt,
                    errorMessage = errorMessage,
                    updatedAt = completedAt,
                )
            } else {
                session
            }
        }
        session.copy(
            stopCommandAttemptId = null,
            stopCommandSentAt = null,
            stopCommandCompletedAt = completedAt,
            stopCommandResult = SportCommandOutcome.FAILURE.storedValue,
            stopNextRetryAt = nextRetryAt,
            errorMessage = errorMessage,
            updatedAt = completedAt,
        )
    } != null

    override suspend fun appendRealtimeSample(
        sessionId: String,
        realtimeData: SportRealtimeData,
    ) {
        withContext(dispatcherProvider.io) {
            val session = db.sportSessionDao().getById(sessionId) ?: return@withContext
            // Samples arriving after the session is no longer active, or after control has
            // stopped, are dropped.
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
            val bucketEndTime = bucketStartTime + BUCKET_MILLIS
            val dao = db.sportRealtimeSampleDao()
            val currentBucket = dao.getBucket(sessionId, bucketStartTime)
            // The previous bucket is read only when opening a new bucket, so the first counter
            // start can carry over from where that bucket ended.
            val previousBucket = if (currentBucket == null) {
                dao.getLatestBeforeBucket(sessionId, bucketStartTime)
            } else {
                null
            }

            // Sport-specific counters are preferred over the general ones when present. A heart
            // rate of zero or below is stored as missing.
            val rawStep = realtimeData.sportSteps ?: realtimeData.steps
            val rawCalories = realtimeData.sportCalories ?: realtimeData.calories
            val rawDistance = realtimeData.sportDistance ?: realtimeData.distance
            val heartRate = realtimeData.heartRate?.takeIf { it > 0 }
            // createdAt and updatedAt use the wall clock at write time, not the sample's own
            // times.
            val nowMillis = System.currentTimeMillis()

            if (currentBucket == null) {
                // Logs only the first sample of each bucket, keeping the volume to one line per 15
                // s.
                AppLogger.d(
                    TAG,
                    "appendRealtimeSample: session=$sessionId, " +
                        "rawStep=$rawStep, rawCalorie=$rawCalories, rawDistance=$rawDistance, " +
                        "hr=$heartRate, recordTime=${realtimeData.recordTime}, " +
                        "bucket=$bucketStartTime",
                )
            }

            val entity = if (currentBucket == null) {
                val stepStart = previousBucket?.rawStepEnd.carriedBucketStart(rawStep)
                val calorieStart = previousBucket?.rawCalorieEnd.carriedBucketStart(rawCalories)
                val distanceStart = previousBucket?.rawDistanceEnd.carriedBucketStart(rawDistance)
                SportRealtimeSampleEntity(
                    localId = LocalIdGenerator.buildHealthRecordId(
                        userId = session.userId,
                        deviceId = session.deviceId,
                        dataType = "sport_realtime",
                        startTime = bucketStartTime,
                        sportType = session.sdkSportType,
                        sessionId = session.localId,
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
                    createdAt = nowMillis,
                    updatedAt = nowMillis,
                )
            } else {
                val nextSampleCount = currentBucket.sampleCount + 1
                val nextHeartRateAvg = mergeAvg(
                    currentAvg = currentBucket.heartRateAvg,
                    sampleCount = currentBucket.sampleCount,
                    newValue = heartRate,
                )
                // A bucket keeps its first non-null raw start. Each end keeps the last non-null
                // value, so a sample without a counter does not erase it.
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
            dao.upsert(entity)
        }
    }

    override suspend fun syncActivityDailyFromHistory(
        userId: Long,
        deviceId: String,
        records: List<BleStepRecord>,
    ): Int = withContext(dispatcherProvider.io) {
        syncActivityDailyFromHistoryInternal(userId, deviceId, records)
    }

    override fun observeSessions(
        userId: Long,
        deviceId: String,
        startTime: Long,
        endTime: Long,
    ): Flow<List<SportSessionEntity>> {
        return db.sportSessionDao().observeRange(userId, deviceId, startTime, endTime)
            .map { sessions -> sessions.distinctBy { it.localId } }
            .flowOn(dispatcherProvider.io)
    }

    override fun observeSessionsByUser(
        userId: Long,
        startTime: Long,
        endTime: Long,
    ): Flow<List<SportSessionEntity>> =
        db.sportSessionDao().observeRangeByUser(userId, startTime, endTime)
            .map { sessions -> sessions.distinctBy { it.localId } }
            .flowOn(dispatcherProvider.io)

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
        // Date keys are fixed when the flow is built, not when it is collected.
        val startDate = activityDailySummaryRebuilder.dateKeyOf(startTime)
        val endDate = activityDailySummaryRebuilder.dateKeyOf(endTime)
        // The rebuild runs once per collection, before the first emission. Later database changes
        // are emitted without another rebuild.
        return flow {
            activityDailySummaryRebuilder.rebuildRange(userId, deviceId, startTime, endTime)
            emitAll(observeActivityDaily(userId, deviceId, startDate, endDate))
        }.flowOn(dispatcherProvider.io)
    }

    override fun observeTodayActivityDailyWithRealtimeCompensation(
        userId: Long,
        deviceId: String,
    ): Flow<ActivityDailySummaryEntity?> {
        // "Today" is computed once here. A collector that stays subscribed past midnight keeps
        // receiving the earlier day's row.
        val todayDateKey = activityDailySummaryRebuilder.dateKeyOf(System.currentTimeMillis())
        val todayRange = activityDailySummaryRebuilder.dayRange(todayDateKey)
        return observeActivityDailyWithRealtimeCompensation(
            userId = userId,
            deviceId = deviceId,
            startTime = todayRange.first,
            endTime = todayRange.second,
        ).map { rows -> rows.firstOrNull { it.dateKey == todayDateKey } }
    }

    private fun mergeAvg(currentAvg: Int?, sampleCount: Int, newValue: Int?): Int? {
        if (newValue == null) return currentAvg
        if (currentAvg == null || sampleCount <= 0) return newValue
        // The integer average truncates. An average of 70 over 3 samples plus 81 gives 291 / 4 =
        // 72.
        return (currentAvg * sampleCount + newValue) / (sampleCount + 1)
    }

    /**
     * Nulls and non-positive readings are ignored. If none remain, the result is null.
     */
    private fun minPositive(a: Int?, b: Int?): Int? =
        listOfNotNull(a, b).filter { it > 0 }.minOrNull()

    private fun maxPositive(a: Int?, b: Int?): Int? =
        listOfNotNull(a, b).filter { it > 0 }.maxOrNull()

    /**
     * A missing end gives 0, and a falling counter is clamped to 0. For example, start 1_200 and
     * end 1_150 give 0.
     */
    private fun delta(start: Int?, end: Int?): Int =
        if (start == null || end == null) 0 else (end - start).coerceAtLeast(0)

    companion object {
        private const val TAG = "SportRepository"
        // Width of one realtime sample bucket in milliseconds.
        private const val BUCKET_MILLIS = 15_000L
        private const val DATA_SOURCE_APP_ACTIVE = "app_active"
        private const val MAX_STOP_ATTEMPTS_PER_ROUND = 3
        // These are the outcomes the record functions accept. Any other string leaves the row
        // unchanged.
        private val COMMAND_OUTCOMES = setOf(
            "success",
            "explicit_failure",
            "unknown",
        )
        private val PAUSE_COMMAND_TYPES = setOf("pause", "resume")
        private val TERMINAL_STATUSES = setOf(
            SportSessionStatus.COMPLETED,
            SportSessionStatus.INTERRUPTED,
            SportSessionStatus.FAILED,
            SportSessionStatus.INVALID,
            SportSessionStatus.ABANDONED,
        )
    }
}
