/*
 * Claims the in-flight command slot for a start command, which is only possible while the session
 * is still in its init control state. A successful claim counts the start attempt, stamps the
 * claim time and returns a copy with the state version raised by one.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

internal class ClaimStartAttemptUpdate(
    private val expectedVersion: Int,
    private val claimedAt: Long,
    private val attemptId: String,
) : (SportSessionEntity) -> SportSessionEntity? {
    override fun invoke(session: SportSessionEntity): SportSessionEntity? {
        // A session that has already moved past init, or whose slot is held by another attempt, or
        // whose version changed since it was read, gets null, so two racing claimers cannot both
        // win.
        if (
            session.stateVersion != expectedVersion ||
            session.status != "active" ||
            session.controlState != "init" ||
            session.inFlightAttemptId != null
        ) return null
        // Each claim raises commandGeneration by one, for example from 4 to 5, and startRetryCount
        // counts every start claim, including the first.
        val generation = session.commandGeneration + 1
        // updatedAt never moves backwards, using the same maxOf as the other claims.
        return session.copy(
            startRetryCount = session.startRetryCount + 1,
            lastStartAttemptAt = claimedAt,
            inFlightAttemptId = attemptId,
            inFlightCommandType = "start",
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
