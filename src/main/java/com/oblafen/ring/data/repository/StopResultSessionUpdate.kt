/*
 * Applies the outcome of a stop command to a stopping session whose in-flight stop attempt
 * matches. It returns null otherwise, or when a stop has already succeeded. Success records
 * stopSucceededAt. Unknown and failed outcomes schedule nextRetryAt, unless three attempts have
 * been made in the round, in which case stopRoundExhaustedAt is set instead. The command envelope
 * is cleared and the state version is raised.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

internal class StopResultSessionUpdate(
    private val outcome: String,
    private val commandGeneration: Int,
    private val attemptId: String,
    private val errorMessage: String?,
    private val completedAt: Long,
    private val nextRetryAt: Long?,
) : (SportSessionEntity) -> SportSessionEntity? {
    override fun invoke(session: SportSessionEntity): SportSessionEntity? {
        val success = outcome == "success"
        if (
            !session.matchesCommand(commandGeneration, attemptId, "stop") ||
            session.inFlightCommandSentAt == null ||
            session.controlState != "stopping" ||
            session.stopSucceededAt != null ||
            outcome !in SportRepositoryImpl.COMMAND_OUTCOMES ||
            session.inFlightCommandOutcome != null && session.inFlightCommandOutcome != outcome
        ) return null
        // Success is never exhausted. For example, with stopAttemptInRound at 3, a failed outcome
        // sets exhaustion and schedules no retry, while success clears both.
        val exhausted = !success && session.stopAttemptInRound >= 3
        val stopResult = when (outcome) {
            "success" -> "success"
            "unknown" -> "unknown"
            else -> "failed"
        }
        return session.copy(
            stopCommandResult = stopResult,
            stopErrorMessage = if (session.stopErrorMessage == "discard_after_stop") {
                session.stopErrorMessage
            } else {
                errorMessage
            },
            nextStopRetryAt = if (!success && !exhausted) nextRetryAt else null,
            stopLastError = if (success) session.stopLastError else errorMessage ?: when (outcome) {
                "unknown" -> "stop_outcome_unknown"
                else -> "stop_failed"
            },
            stopSucceededAt = if (success) completedAt else null,
            stopRoundExhaustedAt = if (exhausted) completedAt else null,
        ).clearCommandEnvelope(session.stateVersion + 1, maxOf(session.updatedAt, completedAt))
    }
}
