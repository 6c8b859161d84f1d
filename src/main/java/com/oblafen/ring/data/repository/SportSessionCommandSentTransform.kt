/*
 * Marks a matching command as sent on a session by stamping sentAt, keeping updatedAt from
 * decreasing and bumping stateVersion. When this is passed to MutateSessionBlock, a null result
 * leaves the row unwritten.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

internal class SportSessionCommandSentTransform(
    private val commandGeneration: Int,
    private val attemptId: String,
    private val commandType: String,
    private val sentAt: Long,
) : (SportSessionEntity) -> SportSessionEntity? {
    override fun invoke(session: SportSessionEntity): SportSessionEntity? {
        // This returns null when the command does not match or is already sent or completed, so a
        // repeated sent call changes nothing.
        if (!session.matchesCommand(commandGeneration, attemptId, commandType) ||
            session.inFlightCommandSentAt != null ||
            session.inFlightCommandOutcome != null
        ) {
            return null
        }
        return session.copy(
            inFlightCommandSentAt = sentAt,
            updatedAt = maxOf(session.updatedAt, sentAt),
            stateVersion = session.stateVersion + 1,
        )
    }
}
