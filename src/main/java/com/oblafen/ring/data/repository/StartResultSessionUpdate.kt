/*
 * Applies the outcome of a start command to a session still in init. It returns null when the
 * outcome does not belong to the in-flight start attempt or conflicts with an outcome already
 * recorded. Success moves the session to running, or to stopping when the runtime is not ready. An
 * unknown outcome always moves it to stopping. Any other outcome counts as a failure. Every
 * accepted result clears the command envelope and raises the state version by one.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

internal class StartResultSessionUpdate(
    private val commandGeneration: Int,
    private val attemptId: String,
    private val outcome: String,
    private val runtimeReady: Boolean,
    private val completedAt: Long,
    private val errorMessage: String?,
    private val terminalFailure: Boolean,
) : (SportSessionEntity) -> SportSessionEntity? {
    override fun invoke(session: SportSessionEntity): SportSessionEntity? {
        if (
            !session.matchesCommand(commandGeneration, attemptId, "start") ||
            session.inFlightCommandSentAt == null ||
            session.controlState != "init" ||
            outcome !in SportRepositoryImpl.COMMAND_OUTCOMES ||
            session.inFlightCommandOutcome != null && session.inFlightCommandOutcome != outcome
        ) return null
        // Each path into stopping seeds the stop schedule. stopRequestedAt keeps any earlier
        // request, and nextStopRetryAt is completedAt, so a stop is due at once. stopRound is
        // raised to at least 1, so 0 becomes 1 and 2 stays 2. A failure that is not terminal keeps
        // status and controlState, so the session stays in init. A terminal failure ends it with
        // endTime equal to startTime.
        val applied = when (outcome) {
            "success" -> session.copy(
                startCommandResult = "success",
                startErrorMessage = null,
                startSucceededAt = completedAt,
                controlState = if (runtimeReady) "running" else "stopping",
                startLastError = if (runtimeReady) null else "start_runtime_setup_failed",
                stopRequestedAt = if (runtimeReady) session.stopRequestedAt else session.stopRequestedAt ?: completedAt,
                nextStopRetryAt = if (runtimeReady) session.nextStopRetryAt else completedAt,
                stopRound = if (runtimeReady) session.stopRound else session.stopRound.coerceAtLeast(1),
            )
            "unknown" -> session.copy(
                startCommandResult = "unknown",
                startErrorMessage = errorMessage,
                startLastError = errorMessage ?: "start_outcome_unknown",
                stopRequestedAt = session.stopRequestedAt ?: completedAt,
                startOutcomeUnknownAt = completedAt,
                nextStopRetryAt = completedAt,
                controlState = "stopping",
                stopRound = session.stopRound.coerceAtLeast(1),
            )
            else -> session.copy(
                startCommandResult = "failed",
                startErrorMessage = errorMessage,
                status = if (terminalFailure) "failed" else session.status,
                controlState = if (terminalFailure) "stopped" else session.controlState,
                endTime = if (terminalFailure) session.startTime else session.endTime,
                stoppedAt = if (terminalFailure) completedAt else session.stoppedAt,
                startLastError = errorMessage ?: "start_failed",
            )
        }
        // For example, version 4 becomes 5, and updatedAt 900 with completedAt 800 stays 900.
        return applied.clearCommandEnvelope(session.stateVersion + 1, maxOf(session.updatedAt, completedAt))
    }
}
