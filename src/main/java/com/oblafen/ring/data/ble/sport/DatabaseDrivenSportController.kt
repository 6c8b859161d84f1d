/*
 * Turns the locally stored sport session into observable controller state for the UI and for ring
 * commands. Orchestrator session events choose which session id to track, observeSession streams
 * that row into applySession, and updateRuntimeState merges the database-derived state with a
 * transient override. Start, pause, resume and stop set that override while their adapter calls
 * run. Every control command goes through runAppControlCommand, which serializes commands and
 * publishes IN_FLIGHT then final feedback under a rising sequence. Realtime samples are kept as
 * the latest value and passed through a pause filter before being persisted for the active
 * session.
 */
package com.oblafen.ring.data.ble.sport

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.contract.RingSportController
import com.oblafen.ring.data.ble.contract.SportControlCommand
import com.oblafen.ring.data.ble.contract.SportControlFeedback
import com.oblafen.ring.data.ble.contract.SportControlFeedbackStatus
import com.oblafen.ring.data.ble.contract.SportRecoveryPrompt
import com.oblafen.ring.data.ble.model.SportRealtimeData
import com.oblafen.ring.data.local.entity.SportSessionEntity
import com.oblafen.ring.domain.sport.AppSportType
import com.oblafen.ring.domain.sport.SportControlState
import com.oblafen.ring.domain.sport.SportRuntimeState
import com.oblafen.ring.domain.sport.SportSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 纯推导：由数据库活动会话 + 当前连接状态算出 [SportRuntimeState]。
 */
fun sportRuntimeStateFor(session: SportSession?, connected: Boolean): SportRuntimeState {
    // The checks run in priority order. A missing or inactive session is IDLE, and STOPPING wins
    // even when offline. After that, disconnection gives RECONNECTING before any start or pause
    // check, so an INITIAL session offline reads RECONNECTING rather than STARTING.
    if (session == null || !session.isActive) return SportRuntimeState.IDLE
    val control = session.controlState
    if (control == SportControlState.STOPPING) return SportRuntimeState.STOPPING
    if (!connected) return SportRuntimeState.RECONNECTING
    if (control == SportControlState.INITIAL) return SportRuntimeState.STARTING
    // A mismatch means a requested pause or resume is not yet confirmed. For example,
    // pauseDesired=true with pauseConfirmed=false while connected gives PAUSING, and the reverse
    // gives RESUMING.
    if (session.pauseDesired != session.pauseConfirmed) {
        return if (session.pauseDesired) SportRuntimeState.PAUSING else SportRuntimeState.RESUMING
    }
    return if (session.pauseConfirmed) SportRuntimeState.PAUSED else SportRuntimeState.RUNNING
}

/**
 * 以本地会话数据为准，驱动运动控制状态、命令反馈、实时数据与恢复提示。
 */
class DatabaseDrivenSportController(
    private val observeSession: (String) -> Flow<SportSession?>,
    orchestratorSessionEvents: Flow<SportSessionEntity?>,
    realtimeData: Flow<SportRealtimeData?>,
    private val connected: StateFlow<Boolean>,
    private val controlAdapter: SportControlAdapter,
    private val persistRealtimeSample: suspend (sessionId: String, sample: SportRealtimeData) -> Unit = { _, _ -> },
    private val scope: CoroutineScope
) : RingSportController {
    private val _activeSportType = MutableStateFlow<AppSportType?>(null)
    override val activeSportType: StateFlow<AppSportType?> = _activeSportType.asStateFlow()

    private val _activeSession = MutableStateFlow<SportSession?>(null)
    override val activeSession: StateFlow<SportSession?> = _activeSession.asStateFlow()

    private val _runtimeState = MutableStateFlow(SportRuntimeState.IDLE)
    override val runtimeState: StateFlow<SportRuntimeState> = _runtimeState.asStateFlow()

    private val _controlFeedback = MutableStateFlow(SportControlFeedback(commandSequence = 0L))
    override val controlFeedback: StateFlow<SportControlFeedback> = _controlFeedback.asStateFlow()

    private val _recoveryPrompt = MutableStateFlow<SportRecoveryPrompt?>(null)
    override val recoveryPrompt: StateFlow<SportRecoveryPrompt?> = _recoveryPrompt.asStateFlow()

    private val latestRealtimeSample = MutableStateFlow<SportRealtimeData?>(null)
    override val realtimeSamples: Flow<SportRealtimeData> =
        latestRealtimeSample.filterNotNull()

    // With replay 1, a late collector still receives the most recent terminal session. The extra
    // buffer slot lets tryEmit in applySession succeed without suspending.
    private val _sessionEvents = MutableSharedFlow<SportSession>(
        replay = 1,
        extraBufferCapacity = 1
    )
    override val sessionEvents: Flow<SportSession> = _sessionEvents.asSharedFlow()

    private var observedSessionJob: Job? = null
    // Keeps the most recently tracked id after tracking stops, so a late terminal update for that
    // session still passes the checks in applySession.
    private var lastTrackedSessionId: String? = null
    private var trackedSessionId: String? = null
    private var lastTerminalSessionId: String? = null
    private var startRequestedInThisProcess = false
    // Optimistic state set while a command runs. updateRuntimeState lets it override the
    // database-derived state, except that a database RECONNECTING beats every transient state
    // other than STOPPING.
    private var transientRuntimeState: SportRuntimeState? = null
    private val locallyStartedSessionIds = mutableSetOf<String>()
    private val acknowledgedRecoverySessionIds = mutableSetOf<String>()
    // Ids already seen as inactive. applySession ignores later active rows for them until an
    // orchestrator event reports the id active again and removes it.
    private val terminalSessionIds = mutableSetOf<String>()
    private val persistenceSampleFilter = SportRealtimePauseFilter()
    private var feedbackSequence = 0L
    private var currentSession: SportSession? = null
    // controlMutex serializes every control command. startCommandMutex only guards reads and
    // writes of inFlightStart, so a duplicate start can join the running task without waiting for
    // the control lock.
    private val controlMutex = Mutex()
    private val startCommandMutex = Mutex()
    private var inFlightStart: InFlightStart? = null

    init {
        scope.launch {
            // RECONNECTING depends on connected.value, so every connection change recomputes the
            // published state.
            connected.collect {
                updateRuntimeState()
            }
        }
        scope.launch {
            orchestratorSessionEvents.collect { session ->
                if (session == null) {
                    observeActiveSession(null)
                    _recoveryPrompt.value = null
                    return@collect
                }
                when {
                    // A newly active id is removed from the terminal set first, so its active rows
                    // are applied again, and then observation switches to it.
                    session.status == "active" && session.localId != trackedSessionId -> {
                        terminalSessionIds.remove(session.localId)
                        observeActiveSession(session.localId)
                    }
                    session.status != "active" &&
                        (session.localId == trackedSessionId || session.localId == lastTrackedSessionId) -> {
                        // A terminal status for the tracked or last tracked session is read once
                        // with first() and applied. This publishes the final state even after the
                        // continuous observation has been cancelled.
                        observeSession(session.localId).first()?.let { domainSession ->
                            applySession(domainSession)
                        }
                    }
                }
            }
        }
        scope.launch {
            realtimeData.collect { sample ->
                if (sample == null ||
                    _activeSession.value == null ||
                    _runtimeState.value == SportRuntimeState.IDLE ||
                    _runtimeState.value == SportRuntimeState.RECONNECTING
                ) {
                    // Samples are ignored while there is no session or the state is IDLE or
                    // RECONNECTING. Only a null sample clears the latest value; an ignored
                    // non-null sample leaves the previous one visible.
                    if (sample == null) latestRealtimeSample.value = null
                    return@collect
                }
                latestRealtimeSample.value = sample
                val sessionId = _activeSession.value?.sessionId ?: return@collect
                // The filter treats the session as paused when a pause is either desired or
                // confirmed. Persistence errors are logged and swallowed so that sample collection
                // keeps running.
                try {
                    val effectiveSample = persistenceSampleFilter.apply(
                        sample = sample,
                        paused = currentSession?.let { session ->
                            session.pauseDesired || session.pauseConfirmed
                        } == true
                    )
                    persistRealtimeSample(sessionId, effectiveSample)
                } catch (e: Exception) {
                    AppLogger.e(
                        TAG,
                        "sport realtime persistence failed: session=$sessionId",
                        e
                    )
                }
            }
        }
    }

    private fun observeActiveSession(sessionId: String?) {
        // Stopping observation remembers the tracked id in lastTrackedSessionId and resets all
        // published session state, the sample filter and the transient override.
        if (sessionId == null) {
            observedSessionJob?.cancel()
            observedSessionJob = null
            lastTrackedSessionId = trackedSessionId ?: lastTrackedSessionId
            trackedSessionId = null
            currentSession = null
            transientRuntimeState = null
            _activeSession.value = null
            _activeSportType.value = null
            latestRealtimeSample.value = null
            persistenceSampleFilter.reset()
            updateRuntimeState()
            return
        }
        trackedSessionId = sessionId
        lastTrackedSessionId = sessionId
        // State is reset only when switching to a different session. Re-observing the same one
        // keeps what is already shown. A start in flight keeps its STARTING (a drop to IDLE reads as a failed start).
        if (currentSession?.sessionId != sessionId) {
            currentSession = null
            // While this process is starting a session, the STARTING override survives the switch.
            // Otherwise the switch clears it.
            if (!startRequestedInThisProcess) transientRuntimeState = null
            _activeSession.value = null
            _activeSportType.value = null
            latestRealtimeSample.value = null
            persistenceSampleFilter.reset()
            updateRuntimeState()
        }
        // The previous stream is cancelled before the new one starts, so only one session's rows
        // feed applySession at a time.
        observedSessionJob?.cancel()
        observedSessionJob = scope.launch {
            observeSession(sessionId).collect { session ->
                if (session != null) applySession(session)
            }
        }
    }

    private fun applySession(domainSession: SportSession) {
        // Stale active rows for a finished session are dropped. Rows for any id other than the
        // tracked one, or the last tracked one when nothing is tracked, are also dropped.
        if (domainSession.isActive &&
            domainSession.sessionId in terminalSessionIds
        ) {
            return
        }
        if (trackedSessionId != null && domainSession.sessionId != trackedSessionId) return
        if (trackedSessionId == null && lastTrackedSessionId != null &&
            domainSession.sessionId != lastTrackedSessionId
        ) return
        currentSession = domainSession
        if (domainSession.isActive) {
            _activeSession.value = domainSession
            _activeSportType.value = domainSession.sportType
            // A prompt is raised only for a session that is past INITIAL and not STOPPING, was not
            // started by this process, and has not been acknowledged. This matches a session found
            // already running, for example after a restart.
            val recoverable = domainSession.controlState != SportControlState.INITIAL &&
                domainSession.controlState != SportControlState.STOPPING
            if (recoverable &&
                !startRequestedInThisProcess &&
                domainSession.sessionId !in locallyStartedSessionIds &&
                domainSession.sessionId !in acknowledgedRecoverySessionIds
            ) {
                _recoveryPrompt.value = SportRecoveryPrompt(
                    sessionId = domainSession.sessionId,
                    sportType = domainSession.sportType,
                    sdkSportType = domainSession.sdkSportType
                )
            }
        } else {
            // Terminal branch: the id is marked terminal and tracking ends, but
            // lastTrackedSessionId stays set. lastTerminalSessionId makes sessionEvents emit once
            // per finished session, even when several terminal rows arrive.
            terminalSessionIds.add(domainSession.sessionId)
            trackedSessionId = null
            transientRuntimeState = null
            _activeSession.value = null
            _activeSportType.value = null
            latestRealtimeSample.value = null
            _recoveryPrompt.value = null
            if (lastTerminalSessionId != domainSession.sessionId) {
                lastTerminalSessionId = domainSession.sessionId
                _sessionEvents.tryEmit(domainSession)
            }
        }
        updateRuntimeState()
    }

    private fun updateRuntimeState() {
        val databaseRuntimeState = sportRuntimeStateFor(
            session = currentSession,
            connected = connected.value
        )
        // Priority: a transient STOPPING first, then a database RECONNECTING, then any other
        // transient state, then the database state. For example, a transient PAUSING while
        // disconnected publishes RECONNECTING, whereas a transient STOPPING while disconnected
        // stays STOPPING.
        _runtimeState.value = when {
            transientRuntimeState == SportRuntimeState.STOPPING ->
                SportRuntimeState.STOPPING
            databaseRuntimeState == SportRuntimeState.RECONNECTING ->
                SportRuntimeState.RECONNECTING
            transientRuntimeState != null -> transientRuntimeState!!
            else -> databaseRuntimeState
        }
    }

    override suspend fun startSport(type: AppSportType): RingResult<SportSession> {
        var createdTask = false
        // A second call for the same sport type while a start is running awaits the same task and
        // gets the same result. A call for a different type returns Busy immediately.
        val task = startCommandMutex.withLock {
            val current = inFlightStart?.takeIf { it.task.isActive }
            when {
                current == null -> {
                    scope.async { executeStart(type) }.also { task ->
                        inFlightStart = InFlightStart(type, task)
                        createdTask = true
                    }
                }
                current.type == type -> current.task
                else -> return RingResult.Busy
            }
        }

        if (createdTask) {
            // Only the caller that created the task clears it on completion. The identity check
            // keeps a newer start's entry from being removed.
            task.invokeOnCompletion {
                scope.launch {
                    startCommandMutex.withLock {
                        if (inFlightStart?.task === task) inFlightStart = null
                    }
                }
            }
        }
        // The start runs in the controller scope, so a caller that stops waiting does not cancel
        // it.
        return task.await()
    }

    private suspend fun executeStart(type: AppSportType): RingResult<SportSession> =
        runAppControlCommand(SportControlCommand.START, sportType = type) {
            // A new session can start only when no session is active. Otherwise the result is Busy
            // and the adapter is never called.
            val readyForNewSession = _activeSession.value == null
            when {
                readyForNewSession -> {
                    if (!connected.value) {
                        RingResult.Disconnected
                    } else {
                        _activeSportType.value = type
                        // STARTING is published before the adapter call.
                        // startRequestedInThisProcess suppresses the recovery prompt for sessions
                        // that appear while the start is running.
                        transientRuntimeState = SportRuntimeState.STARTING
                        startRequestedInThisProcess = true
                        updateRuntimeState()
                        try {
                            val result = controlAdapter.startSport(type)
                            if (result is RingResult.Success) {
                                // Recording the id keeps applySession from ever offering recovery
                                // for a session this process started.
                                locallyStartedSessionIds.add(result.data.sessionId)
                                // 立刻写入启动结果，使依赖 activeSession 的操作
                                // 无需等待会话数据流更新。
                                currentSession = result.data
                                _activeSession.value = result.data
                                _activeSportType.value = result.data.sportType
                            } else {
                                _activeSportType.value = null
                            }
                            result
                        } finally {
                            // Runs on success, failure and exceptions. The override is dropped,
                            // and the sport type is cleared if no session became active.
                            startRequestedInThisProcess = false
                            transientRuntimeState = null
                            if (_activeSession.value == null) {
                                _activeSportType.value = null
                            }
                            updateRuntimeState()
                        }
                    }
                }
                else -> RingResult.Busy
            }
        }

    override suspend fun pauseSport(sessionId: String): RingResult<Unit> =
        runAppControlCommand(SportControlCommand.PAUSE, sessionId) {
            // On failure the override is dropped and the database state shows. On success PAUSED
            // stays as an override until a later command or the end of the session clears it.
            transientRuntimeState = SportRuntimeState.PAUSING
            updateRuntimeState()
            try {
                controlAdapter.pauseSport(sessionId).also { result ->
                    transientRuntimeState = if (result is RingResult.Success) {
                        SportRuntimeState.PAUSED
                    } else {
                        null
                    }
                }
            } finally {
                // If the adapter call throws, the also block never runs and PAUSING would remain,
                // so it is reset here.
                if (transientRuntimeState == SportRuntimeState.PAUSING) {
                    transientRuntimeState = null
                }
                updateRuntimeState()
            }
        }

    override suspend fun resumeSport(sessionId: String): RingResult<Unit> =
        runAppControlCommand(SportControlCommand.RESUME, sessionId) {
            transientRuntimeState = SportRuntimeState.RESUMING
            updateRuntimeState()
            try {
                controlAdapter.resumeSport(sessionId).also { result ->
                    transientRuntimeState = if (result is RingResult.Success) {
                        // As with pause, RUNNING remains an override after success. A failed
                        // result falls back to the database-derived state.
                        SportRuntimeState.RUNNING
                    } else {
                        null
                    }
                }
            } finally {
                // Clears RESUMING that was left behind by an exception.
                if (transientRuntimeState == SportRuntimeState.RESUMING) {
                    transientRuntimeState = null
                }
                updateRuntimeState()
            }
        }

    override suspend fun stopSport(sessionId: String): RingResult<SportSession> =
        runAppControlCommand(SportControlCommand.STOP, sessionId) {
            transientRuntimeState = SportRuntimeState.STOPPING
            updateRuntimeState()
            try {
                // A successful stop stores the returned session. The active session is kept only
                // if that session is still active.
                controlAdapter.stopSport(sessionId).also { result ->
                    if (result is RingResult.Success) {
                        currentSession = result.data
                        _activeSession.value =
                            if (result.data.isActive) result.data else null
                    }
                }
            } finally {
                // The STOPPING override is kept only while the latest known session is still in
                // the STOPPING control state. Otherwise the database state takes over.
                if (currentSession?.controlState != SportControlState.STOPPING) {
                    transientRuntimeState = null
                }
                updateRuntimeState()
            }
        }.also { result ->
            if (result is RingResult.Success && _recoveryPrompt.value?.sessionId == sessionId) {
                _recoveryPrompt.value = null
            }
        }

    override fun acknowledgeRecovery(sessionId: String): Boolean {
        // Only the session in the current prompt can be acknowledged. Recording its id stops
        // applySession from raising the prompt again.
        if (_recoveryPrompt.value?.sessionId != sessionId) return false
        acknowledgedRecoverySessionIds.add(sessionId)
        _recoveryPrompt.value = null
        return true
    }

    private fun beginFeedback(
        sequence: Long,
        command: SportControlCommand,
        sessionId: String?,
        sportType: AppSportType?
    ) {
        _controlFeedback.value = SportControlFeedback(
            commandSequence = sequence,
            command = command,
            status = SportControlFeedbackStatus.IN_FLIGHT,
            sessionId = sessionId,
            sportType = sportType
        )
    }

    private fun <T> completeFeedback(
        sequence: Long,
        command: SportControlCommand,
        sessionId: String?,
        sportType: AppSportType?,
        result: RingResult<T>
    ) {
        // Start and stop return a SportSession, so their feedback reports the returned session's
        // id and type instead of the ones passed in. Pause and resume keep the passed values.
        val completedSession = (result as? RingResult.Success<*>)?.data as? SportSession
        val status = when {
            result is RingResult.Success -> SportControlFeedbackStatus.SUCCESS
            // A timeout is reported as UNCERTAIN because the ring may or may not have applied the
            // command. Every other non-success result is FAILED.
            result is RingResult.Timeout -> SportControlFeedbackStatus.UNCERTAIN
            else -> SportControlFeedbackStatus.FAILED
        }
        _controlFeedback.value = SportControlFeedback(
            commandSequence = sequence,
            command = command,
            status = status,
            sessionId = completedSession?.sessionId ?: sessionId,
            sportType = completedSession?.sportType ?: sportType,
            message = if (result is RingResult.Success) null else result.errorMessage()
        )
    }

    // The block runs in the controller scope under controlMutex, so commands execute one at a time
    // in lock order. Cancellation is rethrown, and any other exception becomes a Failed result
    // with its message, or "sport control failed" when the message is null.
    private suspend fun <T> runAppControlCommand(
        command: SportControlCommand,
        sessionId: String? = null,
        sportType: AppSportType? = null,
        block: suspend () -> RingResult<T>
    ): RingResult<T> = scope.async {
        controlMutex.withLock {
            // The sequence increments under the lock, so feedback sequences follow execution
            // order. The first command gets 1, above the initial feedback's 0.
            val sequence = ++feedbackSequence
            beginFeedback(sequence, command, sessionId, sportType)
            val result = try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // UI 命令路径不能因底层异常直接终止协程；
                // 将其转换为界面反馈中的显式失败。
                RingResult.Failed(message = error.message ?: "sport control failed", cause = error)
            }
            completeFeedback(sequence, command, sessionId, sportType, result)
            result
        }
    }.await()

    // Pairs the requested type with its running task, so startSport can tell a duplicate start
    // from a conflicting one.
    private data class InFlightStart(
        val type: AppSportType,
        val task: Deferred<RingResult<SportSession>>
    )

    private companion object {
        const val TAG = "DatabaseDrivenSportController"
    }
}
