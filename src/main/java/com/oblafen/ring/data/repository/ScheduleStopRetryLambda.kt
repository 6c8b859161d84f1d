/*
 * Acts as a compare-and-set step for stop retries. From a session snapshot it builds a copy with
 * the next retry time, the last error and a version one higher, or returns null when the session
 * no longer matches.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

internal class ScheduleStopRetryLambda(
    private val expectedVersion: Int,
    private val updatedAt: Long,
    private val nextRetryAt: Long,
    private val errorMessage: String?,
) : (SportSessionEntity) -> SportSessionEntity? {
    /**
     * Null tells the caller to skip the write. For example, expectedVersion 4 against a stored
     * version 5 means another writer got there first.
     */
    override fun invoke(session: SportSessionEntity): SportSessionEntity? =
        if (
            session.stateVersion != expectedVersion
            || session.status != "active"
            || session.controlState != "stopping"
            || session.stopSucceededAt != null
            // 有在途命令时不改写重试信息。
            || session.inFlightAttemptId != null
        ) {
            null
        } else {
            // updatedAt never moves backwards.
            session.copy(
                stateVersion = session.stateVersion + 1,
                updatedAt = maxOf(session.updatedAt, updatedAt),
                nextStopRetryAt = nextRetryAt,
                stopLastError = errorMessage,
            )
        }
}
