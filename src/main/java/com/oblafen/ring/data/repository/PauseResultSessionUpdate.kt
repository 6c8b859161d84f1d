/*
 * Applies the result of a pause-type command to a sport session. It returns null when the result
 * does not match the in-flight command, the session is not active and running, or the outcome is
 * invalid. The new pause flags come from resolvePauseCommandState. The in-flight command envelope
 * is then cleared and the state version is raised by one.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

internal class PauseResultSessionUpdate(
    private val commandGeneration: Int,
    private val attemptId: String,
    private val outcome: String,
    private val completedAt: Long,
) : (SportSessionEntity) -> SportSessionEntity? {
    override fun invoke(session: SportSessionEntity): SportSessionEntity? {
        val commandType = session.inFlightCommandType
        // Types outside PAUSE_COMMAND_TYPES are rejected before matchesCommand is checked against
        // the type.
        if (commandType !in SportRepositoryImpl.PAUSE_COMMAND_TYPES) return null
        // If the session already has an outcome recorded, this one must equal it; a different
        // outcome is rejected, while the same outcome is applied again.
        if (
            !session.matchesCommand(commandGeneration, attemptId, commandType!!) ||
            session.inFlightCommandSentAt == null ||
            session.status != "active" ||
            session.controlState != "running" ||
            outcome !in SportRepositoryImpl.COMMAND_OUTCOMES ||
            session.inFlightCommandOutcome != null && session.inFlightCommandOutcome != outcome
        ) return null
        val completedPause = commandType == "pause"
        val target = resolvePauseCommandState(
            confirmed = session.pauseConfirmed,
            desired = session.pauseDesired,
            commandPaused = completedPause,
            outcome = outcome,
        )
        val paused = target.confirmed
        // updatedAt never moves backward, since it takes the later of the stored value and
        // completedAt.
        return session.copy(
            pauseDesired = target.desired,
            pauseConfirmed = paused,
        ).clearCommandEnvelope(session.stateVersion + 1, maxOf(session.updatedAt, completedAt))
    }
}
