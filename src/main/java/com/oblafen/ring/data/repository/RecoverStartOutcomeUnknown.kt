/*
 * Handles a start command that went out from init but never got an outcome. The session moves to
 * stopping, and detectedAt serves as the unknown time, the retry time and, unless one exists, the
 * stop request time. Sessions that do not match either case yield null.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

/**
 * Moves a sent start command that has no recorded outcome into stopping with
 * an unknown start result. Sessions already in that state are returned as they are.
 */
internal class RecoverStartOutcomeUnknown(
    private val detectedAt: Long,
) : (SportSessionEntity) -> SportSessionEntity? {
    override fun invoke(session: SportSessionEntity): SportSessionEntity? {
        // This check runs before the status check. A session already marked unknown comes back as
        // the same instance, with no version bump, so calling it again changes nothing.
        if (session.controlState == "stopping" &&
            session.startCommandResult == "unknown" &&
            session.startOutcomeUnknownAt != null
        ) return session

        if (session.status != "active" || session.controlState != "init" ||
            session.inFlightCommandType != "start"
        ) return null
        // A claim that was never sent, or one with any recorded outcome, is left alone.
        if (session.inFlightCommandSentAt == null || session.inFlightCommandOutcome != null) return null
        // stopRound is raised to at least 1, and the envelope is cleared with a single version
        // bump.
        return session
            .copy(
                controlState = "stopping",
                startCommandResult = "unknown",
                startLastError = "start_outcome_unknown",
                stopRequestedAt = session.stopRequestedAt ?: detectedAt,
                nextStopRetryAt = detectedAt,
                startOutcomeUnknownAt = detectedAt,
                stopRound = session.stopRound.coerceAtLeast(1),
            )
            .clearCommandEnvelope(
                stateVersion = session.stateVersion + 1,
                updatedAt = maxOf(session.updatedAt, detectedAt),
            )
    }
}
