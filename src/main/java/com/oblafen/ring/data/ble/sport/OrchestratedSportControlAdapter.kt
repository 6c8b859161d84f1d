/*
 * Turns sport start, pause, resume and stop requests into persisted intents in the
 * SportRepository, then calls the wake orchestrator with a matching reason. Each intent is written
 * to the repository before the orchestrator is woken. Start, pause and resume then watch the
 * session flow until a row confirms or rules out the request, bounded by
 * commandResultTimeoutMillis. Stop returns straight after its intent is persisted, without
 * waiting.
 */
package com.oblafen.ring.data.ble.sport

import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.repository.toDomainSportSession
import com.oblafen.ring.domain.repository.SportRepository
import com.oblafen.ring.domain.sport.AppSportType
import com.oblafen.ring.domain.sport.SportControlState
import com.oblafen.ring.domain.sport.SportSession
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

class OrchestratedSportControlAdapter(
    private val repository: SportRepository,
    private val identityProvider: suspend () -> SportControllerIdentity?,
    private val wakeOrchestrator: (SportSessionWakeReason) -> Unit,
    private val clock: SportClock = SystemSportClock,
    private val commandResultTimeoutMillis: Long = DEFAULT_COMMAND_RESULT_TIMEOUT_MILLIS,
) : SportControlAdapter {
    override suspend fun startSport(type: AppSportType): RingResult<SportSession> {
        // A missing identity fails before any session row is created or the orchestrator is woken.
        val identity = identityProvider() ?: return RingResult.Failed(message = "sport identity unavailable")
        val session = repository.createSessionIfAbsent(
            userId = identity.userId,
            deviceId = identity.deviceId,
            sportType = type.dbValue,
            sdkSportType = type.sdkSportType,
            startTime = clock.nowMillis(),
        )
        wakeOrchestrator(SportSessionWakeReason.START_REQUESTED)
        // withTimeoutOrNull yields null if no matching row arrives in time, and filterNotNull
        // skips emissions where the session row is absent.
        val confirmed = withTimeoutOrNull(commandResultTimeoutMillis) {
            repository.observeSession(session.localId)
                .filterNotNull()
                .first {
                    // Earlier control states keep the wait going. The first row that is RUNNING,
                    // STOPPING or no longer active ends it.
                    it.controlState == SportControlState.RUNNING ||
                        it.controlState == SportControlState.STOPPING ||
                        !it.isActive
                }
        }
        if (confirmed != null) {
            return when {
                confirmed.controlState == SportControlState.RUNNING -> RingResult.Success(confirmed)
                // STOPPING is neither a clear success nor a failure, so it is reported the same
                // way as a timeout.
                confirmed.controlState == SportControlState.STOPPING -> RingResult.Timeout.uncertain("start_sport", commandResultTimeoutMillis)
                else -> RingResult.Failed(message = "start sport failed")
            }
        }

        // No device result arrived in time: request a stop so the session
        // does not stay running unconfirmed, and report the outcome as uncertain.
        repository.requestStop(session.localId, clock.nowMillis())
        // This wake uses the stop reason because the stop intent has just been persisted.
        wakeOrchestrator(SportSessionWakeReason.STOP_REQUESTED)
        return RingResult.Timeout.uncertain("start_sport", commandResultTimeoutMillis)
    }

    override suspend fun pauseSport(sessionId: String): RingResult<Unit> = requestPauseState(sessionId, true)

    override suspend fun resumeSport(sessionId: String): RingResult<Unit> = requestPauseState(sessionId, false)

    override suspend fun stopSport(sessionId: String): RingResult<SportSession> {
        val session = repository.requestStop(sessionId, clock.nowMillis())
            ?: return RingResult.Failed(message = "sport stop intent persistence failed")
        wakeOrchestrator(SportSessionWakeReason.STOP_REQUESTED)
        // The returned row reflects the persisted stop intent, not a final
        // device confirmation.
        return RingResult.Success(session.toDomainSportSession())
    }

    private suspend fun requestPauseState(sessionId: String, paused: Boolean): RingResult<Unit> {
        val session = repository.requestPauseState(sessionId, paused, clock.nowMillis())
            ?: return RingResult.Failed(message = "sport pause intent persistence failed")
        // Success with no wake or wait, for example when pausing a session whose confirmed pause
        // is already true.
        if (session.pauseConfirmed == paused) return RingResult.Success(Unit)
        wakeOrchestrator(SportSessionWakeReason.PAUSE_REQUESTED)
        val confirmed = withTimeoutOrNull(commandResultTimeoutMillis) {
            repository.observeSession(sessionId)
                .filterNotNull()
                .first {
                    // Besides the inactive and matching cases, the wait ends once desired and
                    // confirmed agree at a newer version. For example, a pause requested at
                    // stateVersion 4 followed by a version 5 row with both flags false means the
                    // request settled the other way, which ends in Failed.
                    !it.isActive || it.pauseConfirmed == paused ||
                        (it.pauseDesired == it.pauseConfirmed && it.stateVersion > session.stateVersion)
                }
        }
        if (confirmed == null) return RingResult.Timeout.uncertain("pause_sport", commandResultTimeoutMillis)
        // A session that became inactive counts as failure even if its confirmed pause matches.
        return if (confirmed.isActive && confirmed.pauseConfirmed == paused) {
            RingResult.Success(Unit)
        } else {
            RingResult.Failed(message = if (paused) "pause sport failed" else "resume sport failed")
        }
    }

    private companion object {
        /**
         * 30 seconds.
         */
        const val DEFAULT_COMMAND_RESULT_TIMEOUT_MILLIS = 30_000L
    }
}
