/*
 * Settles an active stop command that has not succeeded. The result, error text, retry time and
 * counters all follow from two facts: whether the command was sent, and its outcome. A success
 * stamps stopSucceededAt and clears the retry. A failure or unknown outcome schedules a retry at
 * recoveredAt unless the round is discarded. An unsent claim gives back one retry and one attempt.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

/** Recovers an in-flight stop command from whether it was sent and its recorded outcome. */
internal class RecoverStopCommandState(
    private val recoveredAt: Long,
) : (SportSessionEntity) -> SportSessionEntity? {
    override fun invoke(session: SportSessionEntity): SportSessionEntity? {
        if (session.status != "active" || session.controlState != "stopping" ||
            session.stopSucceededAt != null || session.inFlightCommandType != "stop" ||
            session.inFlightAttemptId == null
        ) return null

        val sent = session.inFlightCommandSentAt != null
        // When no completion time was stored, recoveredAt is used for stopSucceededAt and
        // stopRoundExhaustedAt.
        val commandCompletedAt = session.inFlightCommandCompletedAt ?: recoveredAt
        val outcome = session.inFlightCommandOutcome
        // A "success" outcome counts only if the command was sent.
        val success = sent && outcome == "success"
        // From the third attempt in a round, a sent stop without success discards the round. For
        // example, stopAttemptInRound 3 with an unknown outcome sets stopRoundExhaustedAt and leaves
        // nextStopRetryAt null.
        val discardForCurrentRound = sent && !success && session.stopAttemptInRound >= 3
        val errorMessage = when {
            !sent -> "stop_claim_not_sent"
            outcome == "explicit_failure" -> "stop_failed"
            else -> "stop_outcome_unknown"
        }
        val result = when {
            success -> "success"
            // An unsent claim leaves the previous stop result in place.
            !sent -> session.stopCommandResult
            outcome == "explicit_failure" -> "failed"
            else -> "unknown"
        }
        // A "discard_after_stop" message survives every case, success included. Otherwise the
        // message is cleared on success.
        val preservedErrorMessage =
            if (session.stopErrorMessage == "discard_after_stop") {
                session.stopErrorMessage
            } else {
                errorMessage.takeUnless { success }
            }
        // For example, an unsent claim with stopRetryCount 2 and stopAttemptInRound 1 gives 1 and
        // 0, a retry at recoveredAt and the error "stop_claim_not_sent". Outside a discard,
        // stopRoundExhaustedAt resets to null.
        return session.copy(
            stopCommandResult = result,
            stopErrorMessage = preservedErrorMessage,
            nextStopRetryAt = if (!success && !discardForCurrentRound) recoveredAt else null,
            stopRetryCount = if (sent) session.stopRetryCount else (session.stopRetryCount - 1).coerceAtLeast(0),
            stopLastError = if (success) session.stopLastError else errorMessage,
            stopSucceededAt = if (success) commandCompletedAt else null,
            stopAttemptInRound =
                if (sent) session.stopAttemptInRound else (session.stopAttemptInRound - 1).coerceAtLeast(0),
            stopRoundExhaustedAt = if (discardForCurrentRound) commandCompletedAt else null,
        ).clearCommandEnvelope(
            stateVersion = session.stateVersion + 1,
            updatedAt = maxOf(session.updatedAt, recoveredAt),
        )
    }
}
