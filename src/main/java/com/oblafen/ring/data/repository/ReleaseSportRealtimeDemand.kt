/*
 * Stamps sportRealtimeReleasedAt on an active, stopping session after monitoring quiet was
 * confirmed, bumping the version. It returns null when the conditions fail. Unlike the recovery
 * functions, it does not touch the command envelope.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

/** Records the realtime demand release once monitoring quiet has been confirmed for the expected version. */
internal class ReleaseSportRealtimeDemand(
    private val expectedVersion: Int,
    private val releasedAt: Long,
) : (SportSessionEntity) -> SportSessionEntity? {
    override fun invoke(session: SportSessionEntity): SportSessionEntity? {
        // If monitoring quiet was never confirmed, the session is not released.
        val quietAt = session.monitoringQuietConfirmedAt ?: return null
        // A stateVersion different from expectedVersion rejects the call. A release time earlier
        // than the quiet time is also rejected: quietAt 1000 with releasedAt 999 gives null, while
        // 1000 is accepted.
        if (session.stateVersion != expectedVersion ||
            session.status != "active" ||
            session.controlState != "stopping" ||
            releasedAt < quietAt
        ) return null
        return session.copy(
            stateVersion = session.stateVersion + 1,
            updatedAt = maxOf(session.updatedAt, releasedAt),
            sportRealtimeReleasedAt = releasedAt,
        )
    }
}
