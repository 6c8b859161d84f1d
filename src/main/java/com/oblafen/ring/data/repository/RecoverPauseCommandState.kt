/*
 * Builds the recovered copy of an active, running session that holds an in-flight pause-type
 * command with an attempt id, or returns null when any of these conditions fails. When an outcome
 * was recorded, resolvePauseCommandState combines it with the stored pause fields. Every recovered
 * session has its command envelope cleared.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

/** Resolves an in-flight pause or resume command from its recorded outcome and clears the envelope. */
internal class RecoverPauseCommandState(
    private val recoveredAt: Long,
) : (SportSessionEntity) -> SportSessionEntity? {
    override fun invoke(entity: SportSessionEntity): SportSessionEntity? {
        if (entity.status != "active" || entity.controlState != "running" ||
            entity.inFlightCommandType !in SportRepositoryImpl.PAUSE_COMMAND_TYPES || entity.inFlightAttemptId == null
        ) {
            return null
        }

        var recovered = entity
        val outcome = entity.inFlightCommandOutcome
        if (outcome != null) {
            // Only the "pause" type asks for a paused state. Any other type in PAUSE_COMMAND_TYPES
            // passes false.
            val desired = entity.inFlightCommandType == "pause"
            val state = resolvePauseCommandState(
                entity.pauseConfirmed,
                entity.pauseDesired,
                desired,
                outcome,
            )
            recovered = recovered.copy(
                pauseDesired = state.desired,
                pauseConfirmed = state.confirmed,
            )
        }
        // The version and time come from the original entity. For example, updatedAt 500 and
        // recoveredAt 400 give 500, so updatedAt never moves backwards.
        return recovered.clearCommandEnvelope(
            stateVersion = entity.stateVersion + 1,
            updatedAt = maxOf(entity.updatedAt, recoveredAt),
        )
    }
}
