/*
 * Claims the single in-flight command slot on a running session when the desired and confirmed
 * pause flags differ. A null result means a guard failed. Otherwise the copy records the new
 * attempt, clears the previous command's sent, outcome and completion fields, and bumps the
 * generation and state version.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

internal class ClaimPauseAttemptUpdate(
    private val expectedVersion: Int,
    private val claimedAt: Long,
    private val attemptId: String,
) : (SportSessionEntity) -> SportSessionEntity? {
    override fun invoke(session: SportSessionEntity): SportSessionEntity? {
        if (
            session.stateVersion != expectedVersion ||
            session.status != "active" ||
            session.controlState != "running" ||
            session.pauseDesired == session.pauseConfirmed ||
            session.inFlightAttemptId != null
        ) return null
        val generation = session.commandGeneration + 1
        return session.copy(
            inFlightAttemptId = attemptId,
            inFlightCommandType = if (session.pauseDesired) "pause" else "resume",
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
