/*
 * Records a command's outcome on a session. It applies only when the session matches the
 * generation, attempt and type, the command is already marked sent, no outcome is stored yet, and
 * the outcome is one of the repository's command outcomes.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

internal class SessionCommandOutcomeTransform(
    private val commandGeneration: Int,
    private val attemptId: String,
    private val commandType: String,
    private val outcome: String,
    private val completedAt: Long,
) : (SportSessionEntity) -> SportSessionEntity? {
    override fun invoke(session: SportSessionEntity): SportSessionEntity? {
        if (!session.matchesCommand(commandGeneration, attemptId, commandType) ||
            session.inFlightCommandSentAt == null ||
            session.inFlightCommandOutcome != null ||
            outcome !in SportRepositoryImpl.COMMAND_OUTCOMES
        ) {
            return null
        }
        // The maxOf keeps updatedAt from moving backwards: with updatedAt 500 and completedAt 300
        // it stays 500. stateVersion rises by one on each recorded outcome.
        return session.copy(
            inFlightCommandOutcome = outcome,
            inFlightCommandCompletedAt = completedAt,
            updatedAt = maxOf(session.updatedAt, completedAt),
            stateVersion = session.stateVersion + 1,
        )
    }
}
