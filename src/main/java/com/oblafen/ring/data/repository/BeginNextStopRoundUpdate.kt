/*
 * Starts a fresh stop round for a stopping session whose current round is marked exhausted. It
 * returns an updated copy, or null when the stored session no longer matches the expected version
 * and state.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

internal class BeginNextStopRoundUpdate(
    private val expectedVersion: Int,
    private val startedAt: Long,
) : (SportSessionEntity) -> SportSessionEntity? {
    override fun invoke(session: SportSessionEntity): SportSessionEntity? {
        if (
            session.stateVersion != expectedVersion ||
            session.status != "active" ||
            session.controlState != "stopping" ||
            session.stopRoundExhaustedAt == null ||
            session.inFlightAttemptId != null
        ) return null
        // Setting stopAttemptInRound to 0 and nextStopRetryAt to startedAt lets
        // ClaimStopAttemptUpdate pass its attempt-limit and retry-time checks for any claim made
        // at or after startedAt.
        return session.copy(
            stopRound = session.stopRound + 1,
            stopRoundExhaustedAt = null,
            stopAttemptInRound = 0,
            // The last stop error carries over into the new round.
            stopLastError = session.stopLastError,
            nextStopRetryAt = startedAt,
            updatedAt = maxOf(session.updatedAt, startedAt),
            stateVersion = session.stateVersion + 1,
        )
    }
}
