/*
 * Clears a claim that matches the given generation, attempt and type and has no sent time;
 * otherwise it returns null. After the envelope is cleared, counters are decremented on the copy
 * according to commandType. A start gives back startRetryCount, a stop gives back stopRetryCount
 * and stopAttemptInRound, and other types change only the envelope.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

/** Releases a matching command claim that was never sent and gives back its retry count. */
internal class ReleaseUnsentCommandClaim(
    private val commandGeneration: Int,
    private val attemptId: String,
    private val commandType: String,
    private val releasedAt: Long,
) : (SportSessionEntity) -> SportSessionEntity? {
    override fun invoke(session: SportSessionEntity): SportSessionEntity? {
        // A claim that was already sent is never released here.
        if (!session.matchesCommand(commandGeneration, attemptId, commandType) ||
            session.inFlightCommandSentAt != null
        ) return null
        // Each decrement stops at zero, so a stopRetryCount of 0 stays 0.
        return session.clearCommandEnvelope(
            stateVersion = session.stateVersion + 1,
            updatedAt = maxOf(session.updatedAt, releasedAt),
        ).copy(
            startRetryCount = if (commandType == "start") {
                (session.startRetryCount - 1).coerceAtLeast(0)
            } else {
                session.startRetryCount
            },
            stopRetryCount = if (commandType == "stop") {
                (session.stopRetryCount - 1).coerceAtLeast(0)
            } else {
                session.stopRetryCount
            },
            stopAttemptInRound = if (commandType == "stop") {
                (session.stopAttemptInRound - 1).coerceAtLeast(0)
            } else {
                session.stopAttemptInRound
            },
        )
    }
}
