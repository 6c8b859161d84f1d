/*
 * Drives the ring's sport commands from the database's active session, one wake reason at a time.
 * Callers queue reasons through wake, and the single loop from start drains them into process. A
 * pass recovers stale command claims once per user and device and keeps the active-sport guard on
 * the session. When the ring is connected and prepared, the pass then sends start, pause or
 * resume, or steps the stop sequence. Each command is claimed, marked sent and recorded through
 * the repository against the session's state version. Afterwards the session is published, and a
 * deadline job or the database watcher can queue the next pass.
 */
package com.oblafen.ring.data.ble.sport

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.local.dao.SportSessionDao
import com.oblafen.ring.data.local.entity.SportSessionEntity
import com.oblafen.ring.domain.repository.SportRepository
import com.oblafen.ring.domain.sport.AppSportType
import com.oblafen.ring.domain.sport.SportSessionStatus
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Time since stop success after which a ring that still reports monitoring gets the stop retried.
 */
internal const val SPORT_STOP_OBSERVATION_LIMIT_MILLIS = 10_000L

/**
 * Quiet is counted from the later of stop success and the last monitoring-mode report.
 */
internal const val SPORT_STOP_QUIET_WINDOW_MILLIS = 5_000L

/**
 * After a stop round is exhausted, a foreground wake opens a new round only once this much time
 * has passed.
 */
private const val STOP_ROUND_FOREGROUND_COOLDOWN_MILLIS = 30_000L

/**
 * Offset written as the next stop retry time, both after a stop result and after an observation
 * timeout.
 */
private const val STOP_RETRY_DELAY_MILLIS = 5_000L

// A deadline already due still waits this long, so a pass that cannot progress does not spin.
private const val MIN_DEADLINE_DELAY_MILLIS = 1_000L

/**
 * Apart from a "stopping" state, the answer depends only on quiet confirmation. For example,
 * ("running", false) gives true and ("stopping", false) gives false; process calls it only for
 * running sessions.
 */
internal fun shouldReconcileRealtimeBeforeStopFinalization(
    controlState: String?,
    monitoringQuietConfirmed: Boolean,
): Boolean = controlState != "stopping" && !monitoringQuietConfirmed

/**
 * Heartbeat fields are cleared on both lists before comparing, so an emission that differs only in
 * lastMonitoringModeAt or updatedAt counts as unchanged and wakes no pass.
 */
internal fun hasSameSportOrchestrationState(
    previous: List<SportSessionEntity>,
    current: List<SportSessionEntity>,
): Boolean = previous.map(SportSessionEntity::withoutHeartbeatNoise) ==
    current.map(SportSessionEntity::withoutHeartbeatNoise)

// Clears the fields that heartbeats update so they don't count as a state change.
private fun SportSessionEntity.withoutHeartbeatNoise(): SportSessionEntity =
    copy(lastMonitoringModeAt = null, updatedAt = 0L)

/**
 * Only the exact message discard_after_stop finishes a stopped session as abandoned; any other
 * message, or null, completes it.
 */
internal fun shouldAbandonSportAfterStop(stopErrorMessage: String?): Boolean =
    stopErrorMessage == "discard_after_stop"

/**
 * Decides whether a pass without a connection asks for a reconnect.
 */
internal fun shouldRequestSportReconnect(
    activeSport: Boolean,
    reason: SportSessionWakeReason,
): Boolean = when {
    !activeSport -> false
    // Only these four reasons ask for a reconnect; RETRY_DEADLINE, DATABASE_CHANGED and the rest
    // return false.
    reason == SportSessionWakeReason.APP_STARTED ||
        reason == SportSessionWakeReason.BLE_DISCONNECTED ||
        reason == SportSessionWakeReason.APP_FOREGROUND ||
        reason == SportSessionWakeReason.SPORT_SCREEN_VISIBLE -> true
    else -> false
}

/**
 * Both conditions must hold. For example, observation 12_000 with quiet 3_000 gives true,
 * observation 12_000 with quiet 6_000 gives false, and observation 8_000 gives false.
 */
internal fun shouldRetryStopAfterObservationTimeout(
    observationMillis: Long,
    quietMillis: Long,
): Boolean =
    observationMillis >= SPORT_STOP_OBSERVATION_LIMIT_MILLIS &&
        !hasSportStopQuietWindowElapsed(quietMillis)

/**
 * Gates a fresh round of stop attempts once the previous round was exhausted.
 */
internal fun shouldBeginNextStopRound(
    reason: SportSessionWakeReason,
    elapsedSinceExhaustedMillis: Long,
): Boolean = when (reason) {
    // These reasons open a new round at once, whatever the elapsed time.
    SportSessionWakeReason.APP_STARTED,
    SportSessionWakeReason.BLE_CONNECTED,
    SportSessionWakeReason.STOP_REQUESTED -> true
    // Foreground must wait out the cooldown: 29_999 ms since exhaustion gives false, and 30_000
    // gives true.
    SportSessionWakeReason.APP_FOREGROUND ->
        elapsedSinceExhaustedMillis >= STOP_ROUND_FOREGROUND_COOLDOWN_MILLIS
    else -> false
}

/**
 * Success(true) is the only success. A timeout with uncertain state and a disconnect are unknown,
 * and everything else, including Success(false) and a certain timeout, is an explicit failure.
 */
internal fun sportCommandOutcome(result: RingResult<Boolean>): String = when (result) {
    is RingResult.Success -> if (result.data) "success" else "explicit_failure"
    is RingResult.Timeout -> if (result.stateUncertain) "unknown" else "explicit_failure"
    RingResult.Disconnected -> "unknown"
    else -> "explicit_failure"
}

/**
 * Stop results use the same mapping as the other commands.
 */
internal fun sportStopCommandOutcome(result: RingResult<Boolean>): String = sportCommandOutcome(result)

/**
 * The window is inclusive: exactly 5_000 ms counts as elapsed.
 */
internal fun hasSportStopQuietWindowElapsed(quietMillis: Long): Boolean =
    quietMillis >= SPORT_STOP_QUIET_WINDOW_MILLIS

/**
 * 运动会话编排器：以数据库中的活动会话为准，把开始、暂停、继续与停止下发到戒指。
 *
 * Wake reasons queue in a mailbox and are handled one pass at a time on [appScope]. A pass reads
 * the active session of the current user and device, recovers command claims left by an earlier
 * process, sends the command the session's state asks for, writes each outcome through the
 * repository's guarded updates, keeps [activeSportGuard] and the realtime channel in step and plans
 * the next retry deadline. [sessionEvents] carries the session after each pass (null when none).
 */
class SportSessionOrchestrator internal constructor(
    private val sportSessionDao: SportSessionDao,
    private val activeSportGuard: ActiveSportGuard,
    private val connectPreparePort: suspend () -> Boolean,
    private val appScope: CoroutineScope,
    private val deviceStatusReader: suspend () -> SportSessionOrchestratorContext?,
    private val connectTrigger: (String) -> Unit,
    private val realtimeChannel: SportRealtimeChannelCoordinator,
    private val activeSessionWriter: SportRepository?,
    private val connectStateReader: StateFlow<Boolean>,
    private val deviceCommanding: SportDeviceCommanding,
    private val clock: SportClock = SystemSportClock,
) {
    /**
     * Pending reasons, drained in order by the loop in start.
     */
    private val mailbox = SportSessionWakeMailbox()
    /**
     * Conflated, so many wakes during a pass leave at most one pending signal, and the loop then
     * drains every queued reason.
     */
    private val wakeSignal = Channel<Unit>(Channel.CONFLATED)
    /**
     * Replay of one gives a new collector the latest session at once, and up to 16 extra values
     * buffer ahead of slow collectors.
     */
    private val _sessionEvents = MutableSharedFlow<SportSessionEntity?>(replay = 1, extraBufferCapacity = 16)
    val sessionEvents: Flow<SportSessionEntity?> = _sessionEvents.asSharedFlow()

    private var loopJob: Job? = null
    private var deadlineJob: Job? = null
    private var databaseJob: Job? = null
    /**
     * Identity whose unfinished sessions the database watcher follows.
     */
    private var watchedIdentity: SportControllerIdentity? = null
    /**
     * Identity already passed through recover in this process.
     */
    private var recoveredIdentity: SportControllerIdentity? = null
    // Counts reconnects, so the realtime channel is requested again on each new link.
    private var connectionGeneration = 0L

    /**
     * A second call does nothing; the loop has no exit of its own and ends only with appScope.
     */
    fun start() {
        if (loopJob != null) return
        loopJob = appScope.launch {
            while (true) {
                wakeSignal.receive()
                while (true) {
                    // The conflated signal carries no count, so every queued reason is drained
                    // before waiting again.
                    val reason = mailbox.poll() ?: break
                    try {
                        process(reason)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        AppLogger.e(TAG, "sport orchestration failed: reason=$reason", e)
                    }
                }
            }
        }
    }

    /** Queues a reason; wakes before [start] are handled once it runs. */
    fun wake(reason: SportSessionWakeReason) {
        // The reason is queued before signalling, so the woken loop finds it in the mailbox.
        mailbox.offer(reason)
        wakeSignal.trySend(Unit)
    }

    private suspend fun process(reason: SportSessionWakeReason) {
        // Without a repository or a device context the pass does nothing, and it does not even
        // publish.
        val repository = activeSessionWriter ?: return
        val context = deviceStatusReader() ?: return
        val identity = SportControllerIdentity(context.userId, context.deviceId)
        // Points the watcher at this identity; this does nothing when it already watches it.
        watchDatabase(identity)
        if (reason == SportSessionWakeReason.BLE_CONNECTED) connectionGeneration++
        // Claims left in flight belong to an earlier process until the first pass for an identity.
        if (recoveredIdentity != identity) {
            recover(repository, identity)
            recoveredIdentity = identity
        }
        // Read once, so the whole pass acts on one connection state.
        val connected = connectStateReader.value
        val session = sportSessionDao.getOldestActiveSession(identity.userId, identity.deviceId)
        // With no active session, the guard is dropped, realtime is set to idle, any pending
        // deadline is cancelled and null is published.
        if (session == null) {
            activeSportGuard.clear("no_active_session")
            realtimeChannel.reconcile(connected, connectionGeneration, SportRealtimeDesiredState.IDLE, reason.name)
            deadlineJob?.cancel()
            publish(null)
            return
        }
        // The guard follows the session even while disconnected.
        holdGuard(session)
        if (!connected) {
            if (shouldRequestSportReconnect(activeSport = true, reason = reason)) {
                connectTrigger("sport_${reason.name.lowercase()}")
            }
        } else if (connectPreparePort()) {
            when (session.controlState) {
                SportSessionEntity.CONTROL_STATE_INIT -> sendStart(repository, session)
                SportSessionEntity.CONTROL_STATE_RUNNING -> {
                    // For a running session not yet confirmed quiet, realtime data is required
                    // before pause handling.
                    if (shouldReconcileRealtimeBeforeStopFinalization(
                            session.controlState,
                            session.monitoringQuietConfirmedAt != null,
                        )
                    ) {
                        realtimeChannel.reconcile(true, connectionGeneration, SportRealtimeDesiredState.ON_REQUIRED, reason.name)
                    }
                    sendPauseState(repository, session)
                }
                SportSessionEntity.CONTROL_STATE_STOPPING -> advanceStop(repository, session, reason)
            }
        }
        // Re-read so that publish and the deadline see what this pass wrote.
        val latest = sportSessionDao.getById(session.localId)
        publish(latest)
        scheduleDeadline(latest)
    }

    /**
     * Only an in-flight start, stop, pause or resume is passed to its repository recovery; any
     * other type is only logged.
     */
    private suspend fun recover(repository: SportRepository, identity: SportControllerIdentity) {
        val now = clock.nowMillis()
        // Only the newest unfinished session is kept; older duplicates are abandoned.
        val session = repository.recoverDuplicateUnfinished(identity.userId, identity.deviceId, now) ?: return
        val recovered = when (session.inFlightCommandType) {
            SportSessionEntity.COMMAND_START ->
                repository.recoverStartCommandState(session.localId, now, activeLeaseRestored = true)
            SportSessionEntity.COMMAND_STOP -> repository.recoverStopCommandState(session.localId, now)
            SportSessionEntity.COMMAND_PAUSE,
            SportSessionEntity.COMMAND_RESUME -> repository.recoverPauseCommandState(session.localId, now)
            else -> null
        }
        AppLogger.i(
            TAG,
            "sport session recovered: session=${session.localId}, control=${(recovered ?: session).controlState}",
        )
    }

    /**
     * An existing guard for this session stays as it is. A guard held for another session is
     * cleared first. An INIT session then acquires the guard for a start, and any other state
     * rebuilds it from the row.
     */
    private fun holdGuard(session: SportSessionEntity) {
        val guard = activeSportGuard.state.value
        if (guard.active && guard.sessionId == session.localId) return
        if (guard.active) activeSportGuard.clear("session_changed")
        if (session.controlState == SportSessionEntity.CONTROL_STATE_INIT) {
            activeSportGuard.acquireForStart(session.localId, session.deviceId, session.sdkSportType, session.startTime)
        } else {
            activeSportGuard.recoverFromDb(session)
        }
    }

    /**
     * A failed claim or a stale callback ends the start with no result written.
     */
    private suspend fun sendStart(repository: SportRepository, session: SportSessionEntity) {
        val sportType = sportTypeOf(session) ?: return
        val attemptId = UUID.randomUUID().toString()
        val claimed = repository.claimStartAttempt(session.localId, session.stateVersion, attemptId, clock.nowMillis())
            ?: return
        val result = sendCommand(repository, claimed, attemptId, SportDeviceCommandType.START) {
            deviceCommanding.startSport(sportType, it)
        } ?: return
        val outcome = sportCommandOutcome(result)
        // The session only runs once the ring reports realtime data for it.
        val runtimeReady = outcome != SportSessionEntity.COMMAND_OUTCOME_SUCCESS ||
            realtimeChannel.reconcile(true, connectionGeneration, SportRealtimeDesiredState.ON_REQUIRED, "start") is
                RingResult.Success
        // Only an explicit failure is terminal. For example, a successful start whose realtime
        // reconcile fails records runtimeReady as false instead.
        val updated = repository.recordStartResult(
            sessionId = session.localId,
            commandGeneration = claimed.commandGeneration,
            attemptId = attemptId,
            outcome = outcome,
            completedAt = clock.nowMillis(),
            errorMessage = if (result is RingResult.Success) null else result.errorMessage(),
            terminalFailure = outcome == SportSessionEntity.COMMAND_OUTCOME_EXPLICIT_FAILURE,
            runtimeReady = runtimeReady,
        )
        // The guard follows the state the repository chose; a null or any other state leaves it
        // unchanged.
        when (updated?.controlState) {
            SportSessionEntity.CONTROL_STATE_RUNNING -> activeSportGuard.activateStart(session.localId)
            SportSessionEntity.CONTROL_STATE_STOPPING -> activeSportGuard.updatePhase(ActiveSportGuardState.PHASE_STOPPING)
            SportSessionEntity.CONTROL_STATE_STOPPED -> activeSportGuard.clear("start_failed")
        }
    }

    private suspend fun sendPauseState(repository: SportRepository, session: SportSessionEntity) {
        // Nothing is sent while the desired and confirmed pause flags agree.
        if (session.pauseDesired == session.pauseConfirmed) return
        val sportType = sportTypeOf(session) ?: return
        val attemptId = UUID.randomUUID().toString()
        val claimed = repository.claimPauseAttempt(session.localId, session.stateVersion, attemptId, clock.nowMillis())
            ?: return
        // Direction is read from the claimed row: PAUSE sends pause, and any other type sends
        // resume.
        val pause = claimed.inFlightCommandType == SportSessionEntity.COMMAND_PAUSE
        val commandType = if (pause) SportDeviceCommandType.PAUSE else SportDeviceCommandType.RESUME
        val result = sendCommand(repository, claimed, attemptId, commandType) {
            if (pause) deviceCommanding.pauseSport(sportType, it) else deviceCommanding.resumeSport(sportType, it)
        } ?: return
        val updated = repository.recordPauseResult(
            session.localId, claimed.commandGeneration, attemptId, sportCommandOutcome(result), clock.nowMillis(),
        ) ?: return
        // The phase follows the confirmed flag of the updated row.
        activeSportGuard.updatePhase(
            if (updated.pauseConfirmed) ActiveSportGuardState.PHASE_PAUSED else ActiveSportGuardState.PHASE_RUNNING,
        )
    }

    /**
     * Stop in steps: send stop (retried, in rounds of three attempts), wait until the ring has been
     * quiet for the window, release the realtime channel, then finish the session.
     */
    private suspend fun advanceStop(
        repository: SportRepository,
        session: SportSessionEntity,
        reason: SportSessionWakeReason,
    ) {
        // The phase is set on every stopping pass, even when nothing is sent.
        activeSportGuard.updatePhase(ActiveSportGuardState.PHASE_STOPPING)
        val now = clock.nowMillis()
        val stopSucceededAt = session.stopSucceededAt
        // Until the stop succeeds, a pass only decides whether to send another attempt and then
        // returns.
        if (stopSucceededAt == null) {
            val exhaustedAt = session.stopRoundExhaustedAt
            // Within a round, a stop is sent when no retry time is set or it is already due; for
            // example, nextStopRetryAt = now + 2_000 skips this pass. Once a round is exhausted,
            // only shouldBeginNextStopRound can reopen one, through the repository.
            val due = if (exhaustedAt == null) {
                session.takeIf { (it.nextStopRetryAt ?: now) <= now }
            } else if (shouldBeginNextStopRound(reason, now - exhaustedAt)) {
                repository.beginNextStopRound(session.localId, session.stateVersion, now)
            } else {
                null
            }
            if (due != null) sendStop(repository, due)
            return
        }
        var current = session
        if (current.monitoringQuietConfirmedAt == null) {
            // For example, a stop success at 1_000, a last report at 4_000 and now at 8_000 give
            // 4_000 ms of quiet, which is not yet enough.
            val quietMillis = now - maxOf(stopSucceededAt, current.lastMonitoringModeAt ?: stopSucceededAt)
            if (!hasSportStopQuietWindowElapsed(quietMillis)) {
                // For example, a stop success at 0, a last report at 8_000 and now at 11_000 give
                // 11_000 of observation and 3_000 of quiet, so a failure is recorded with a retry
                // 5 s later.
                if (shouldRetryStopAfterObservationTimeout(now - stopSucceededAt, quietMillis)) {
                    repository.recordStopObservationFailure(
                        current.localId, current.stateVersion, "monitoring_quiet_timeout", now + STOP_RETRY_DELAY_MILLIS, now,
                    )
                }
                return
            }
            // A null from the guarded update ends the pass before release or finish.
            current = repository.confirmMonitoringQuiet(current.localId, current.stateVersion, now) ?: return
        }
        if (current.sportRealtimeReleasedAt == null) {
            // The ring must accept the release before it is written; otherwise the pass ends and
            // the release is tried on a later pass.
            val released = realtimeChannel.reconcile(true, connectionGeneration, SportRealtimeDesiredState.OFF_REQUIRED, "stop")
            if (released !is RingResult.Success) return
            current = repository.releaseSportRealtimeDemand(current.localId, current.stateVersion, clock.nowMillis())
                ?: return
        }
        val status = if (shouldAbandonSportAfterStop(current.stopErrorMessage)) {
            SportSessionStatus.ABANDONED
        } else {
            SportSessionStatus.COMPLETED
        }
        // The guard is cleared only after the finish write returns a row.
        repository.finishStoppedSession(current.localId, current.stateVersion, status, clock.nowMillis()) ?: return
        activeSportGuard.clear("sport_${status.name.lowercase()}")
    }

    private suspend fun sendStop(repository: SportRepository, session: SportSessionEntity) {
        val sportType = sportTypeOf(session) ?: return
        val attemptId = UUID.randomUUID().toString()
        val claimed = repository.claimStopAttempt(session.localId, session.stateVersion, attemptId, clock.nowMillis())
            ?: return
        val result = sendCommand(repository, claimed, attemptId, SportDeviceCommandType.STOP) {
            deviceCommanding.stopSport(sportType, it)
        } ?: return
        val completedAt = clock.nowMillis()
        // The next retry is set 5 s after completion, whatever the outcome.
        repository.recordStopResult(
            sessionId = session.localId,
            commandGeneration = claimed.commandGeneration,
            attemptId = attemptId,
            outcome = sportStopCommandOutcome(result),
            errorMessage = if (result is RingResult.Success) null else result.errorMessage(),
            nextRetryAt = completedAt + STOP_RETRY_DELAY_MILLIS,
            completedAt = completedAt,
        )
    }

    /**
     * Marks the claimed command sent, sends it, and writes its outcome ahead of the state change so
     * a restart can still resolve it. Null when the claim was lost or the callback is stale.
     */
    private suspend fun sendCommand(
        repository: SportRepository,
        claimed: SportSessionEntity,
        attemptId: String,
        commandType: SportDeviceCommandType,
        send: suspend (SportCommandAttempt) -> SportCommandCompletion,
    ): RingResult<Boolean>? {
        // The lowercased enum name is the command label that is stored and logged; for example,
        // STOP gives stop.
        val command = commandType.name.lowercase()
        val generation = claimed.commandGeneration
        val attempt = SportCommandAttempt(claimed.localId, claimed.deviceId, generation.toLong(), attemptId)
        // When marking the claim sent returns null, nothing is sent to the ring.
        repository.markCommandSent(claimed.localId, generation, attemptId, command, clock.nowMillis()) ?: return null
        val completion = send(attempt)
        // A completion that does not match this command's envelope is dropped without recording an
        // outcome.
        if (!matchesSportCommandCallback(SportCommandEnvelope(commandType, attempt), completion)) return null
        repository.recordCommandOutcome(
            claimed.localId, generation, attemptId, command, sportCommandOutcome(completion.result), clock.nowMillis(),
        )
        AppLogger.i(TAG, "sport command $command: session=${claimed.localId}, result=${completion.result.errorMessage()}")
        return completion.result
    }

    /**
     * The stored app sport type wins and the SDK type is the fallback; when neither maps, the
     * command is skipped.
     */
    private fun sportTypeOf(session: SportSessionEntity): AppSportType? =
        AppSportType.fromDbValue(session.sportType) ?: AppSportType.fromSdkType(session.sdkSportType)

    private suspend fun publish(session: SportSessionEntity?) {
        // Nothing is emitted when the single replayed value already equals this session, so a pass
        // that changes nothing produces no event.
        if (_sessionEvents.replayCache != listOf(session)) _sessionEvents.emit(session)
    }

    private fun scheduleDeadline(session: SportSessionEntity?) {
        deadlineJob?.cancel()
        // The old deadline is always cancelled; when the planner returns null, no new one is
        // scheduled.
        val deadlineAt = SportSessionDeadlinePlanner.nextSessionDeadlineAt(session) ?: return
        deadlineJob = appScope.launch {
            // For example, a deadline 3_000 ms away waits 3_000 ms, while one 200 ms away or
            // already past waits 1_000 ms.
            delay((deadlineAt - clock.nowMillis()).coerceAtLeast(MIN_DEADLINE_DELAY_MILLIS))
            wake(SportSessionWakeReason.RETRY_DEADLINE)
        }
    }

    // Changes written by others (a stop from another screen, recovery) wake a pass as well.
    private fun watchDatabase(identity: SportControllerIdentity) {
        if (watchedIdentity == identity) return
        watchedIdentity = identity
        databaseJob?.cancel()
        databaseJob = appScope.launch {
            // drop(1) skips the list already present, so only later changes that go beyond the
            // heartbeat fields wake a pass.
            sportSessionDao.observeUnfinishedSessions(identity.userId, identity.deviceId)
                .distinctUntilChanged(::hasSameSportOrchestrationState)
                .drop(1)
                .collect { wake(SportSessionWakeReason.DATABASE_CHANGED) }
        }
    }

    private companion object {
        const val TAG = "SportSessionOrchestrator"
    }
}
