/*
 * Returns the recovered session, or null to leave it unchanged. An unsent claim is settled first.
 * After that, the recorded outcome picks one branch of the when. Every change clears the envelope,
 * bumps stateVersion by exactly one and sets updatedAt to the later of the stored time and
 * recoveredAt.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

/**
 * Recovers an in-flight start command.
 *
 * An unsent claim is released; a successful start is only applied when the
 * active lease was restored, and an unknown outcome moves the session to stopping.
 */
internal class RecoverStartCommandState(
    private val recoveredAt: Long,
    private val activeLeaseRestored: Boolean,
) : (SportSessionEntity) -> SportSessionEntity? {
    override fun invoke(session: SportSessionEntity): SportSessionEntity? {
        if (session.status != "active" || session.controlState != "init" ||
            session.inFlightCommandType != "start"
        ) return null

        // The retry count is given back on the copy made after the envelope is cleared. A count of
        // 3 becomes 2, and 0 stays 0 instead of going negative.
        if (session.inFlightCommandSentAt == null) {
            return session.clearCommandEnvelope(
                stateVersion = session.stateVersion + 1,
                updatedAt = maxOf(session.updatedAt, recoveredAt),
            ).copy(startRetryCount = (session.startRetryCount - 1).coerceAtLeast(0))
        }

        // Any other outcome, null included, goes to the final branch. It keeps an existing
        // stopRequestedAt, makes the stop retry due at recoveredAt and raises stopRound to at
        // least 1 (0 becomes 1, 2 stays 2).
        return when {
            // The success time prefers the recorded completion time. It falls back to recoveredAt
            // only when none was stored.
            session.inFlightCommandOutcome == "success" && activeLeaseRestored -> session
                .copy(
                    startCommandResult = "success",
                    startErrorMessage = null,
                    controlState = "running",
                    startLastError = null,
                    startSucceededAt = session.inFlightCommandCompletedAt ?: recoveredAt,
                )
                .clearCommandEnvelope(
                    stateVersion = session.stateVersion + 1,
                    updatedAt = maxOf(session.updatedAt, recoveredAt),
                )
            // A success without a restored lease returns null, so the session keeps its envelope
            // and stays in init.
            session.inFlightCommandOutcome == "success" -> null
            // An explicit failure sets endTime to startTime, which gives the session zero length.
            // Any earlier startLastError is kept, and "start_failed" is only the default.
            session.inFlightCommandOutcome == "explicit_failure" -> session
                .copy(
                    endTime = session.startTime,
                    status = "failed",
                    controlState = "stopped",
                    startCommandResult = "failed",
                    startLastError = session.startLastError ?: "start_failed",
                    stoppedAt = session.inFlightCommandCompletedAt ?: recoveredAt,
                )
                .clearCommandEnvelope(
                    stateVersion = session.stateVersion + 1,
                    updatedAt = maxOf(session.updatedAt, recoveredAt),
                )
            else -> session.copy(
                controlState = "stopping",
                startCommandResult = "unknown",
                startLastError = "start_outcome_unknown",
                stopRequestedAt = session.stopRequestedAt ?: recoveredAt,
                nextStopRetryAt = recoveredAt,
                startOutcomeUnknownAt = session.inFlightCommandCompletedAt ?: recoveredAt,
                stopRound = session.stopRound.coerceAtLeast(1),
            ).clearCommandEnvelope(
                stateVersion = session.stateVersion + 1,
                updatedAt = maxOf(session.updatedAt, recoveredAt),
            )
        }
    }
}
