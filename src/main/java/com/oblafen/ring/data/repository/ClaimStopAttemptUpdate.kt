/*
 * Claims the in-flight slot for a stop attempt on a stopping session that has not yet succeeded
 * and whose round is not exhausted. It enforces the per-round attempt limit and any scheduled
 * retry time, then counts the attempt both within the round and overall.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

internal class ClaimStopAttemptUpdate(
    private val expectedVersion: Int,
    private val claimedAt: Long,
    private val attemptId: String,
) : (SportSessionEntity) -> SportSessionEntity? {
    override fun invoke(session: SportSessionEntity): SportSessionEntity? {
        // At most three stop attempts are allowed per round.
        if (
            session.stateVersion != expectedVersion ||
            session.status != "active" ||
            session.controlState != "stopping" ||
            session.stopSucceededAt != null ||
            session.stopRoundExhaustedAt != null ||
            session.stopAttemptInRound >= 3 ||
            session.inFlightAttemptId != null
        ) return null
        // A scheduled retry time blocks earlier claims. For example, with nextStopRetryAt at 5000,
        // a claim at 4999 gets null and a claim at 5000 proceeds. A null retry time means there is
        // no wait.
        session.nextStopRetryAt?.let {
            if (it > claimedAt) return null
        }
        val generation = session.commandGeneration + 1
        // Clearing nextStopRetryAt uses up the scheduled retry, and stopAttemptInRound feeds the
        // per-round limit, while stopRetryCount keeps growing across rounds.
        return session.copy(
            lastStopAttemptAt = claimedAt,
            nextStopRetryAt = null,
            stopRetryCount = session.stopRetryCount + 1,
            stopAttemptInRound = session.stopAttemptInRound + 1,
            inFlightAttemptId = attemptId,
            inFlightCommandType = "stop",
            inFlightCommandClaimedAt = claimedAt,
            inFlightCommandSentAt = null,
            inFlightCommandOutcome = null,
            inFlightCommandCompletedAt = null,
            commandGeneration = generation,
            updatedAt = maxOf(session.updatedAt, claimedAt),
            stateVersion = session.stateVersion + 1,
        )
    }
}
