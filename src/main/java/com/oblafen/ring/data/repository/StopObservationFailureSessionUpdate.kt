/*
 * Records that a stop command succeeded but monitoring never confirmed quiet. The session must be
 * at the expected version, active, stopping, have stopSucceededAt set and have no quiet
 * confirmation; otherwise null is returned. stopSucceededAt is cleared, and either a retry time or
 * round exhaustion is stored.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

internal class StopObservationFailureSessionUpdate(
    private val expectedVersion: Int,
    private val errorMessage: String?,
    private val nextRetryAt: Long?,
    private val completedAt: Long,
) : (SportSessionEntity) -> SportSessionEntity? {
    override fun invoke(session: SportSessionEntity): SportSessionEntity? {
        if (
            session.stateVersion != expectedVersion ||
            session.status != "active" ||
            session.controlState != "stopping" ||
            session.stopSucceededAt == null ||
            session.monitoringQuietConfirmedAt != null
        ) return null
        // At three or more attempts in the round, no retry is scheduled and stopRoundExhaustedAt is
        // set.
        val exhausted = session.stopAttemptInRound >= 3
        // Unlike the command-result updates, this one does not clear the command envelope; only
        // stateVersion goes up by one. A stored discard_after_stop message is kept rather than
        // replaced.
        return session.copy(
            stopCommandResult = "monitoring_quiet_timeout",
            stopErrorMessage = if (session.stopErrorMessage == "discard_after_stop") {
                session.stopErrorMessage
            } else {
                errorMessage
            },
            updatedAt = maxOf(session.updatedAt, completedAt),
            stateVersion = session.stateVersion + 1,
            nextStopRetryAt = if (exhausted) null else nextRetryAt,
            stopLastError = errorMessage,
            stopSucceededAt = null,
            stopRoundExhaustedAt = if (exhausted) completedAt else null,
        )
    }
}
