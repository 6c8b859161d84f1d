/*
 * Records the requested pause state of an active, running session in pauseDesired. It leaves
 * pauseConfirmed as it is.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

internal class RequestPauseState(
    private val paused: Boolean,
    private val requestedAt: Long,
) : (SportSessionEntity) -> SportSessionEntity? {
    override fun invoke(session: SportSessionEntity): SportSessionEntity? {
        // Sessions that are not active and running yield null.
        if (session.status != "active" || session.controlState != "running") return null
        // A request that matches the current wish returns the same session with no version bump.
        if (session.pauseDesired == paused) return session
        return session.copy(
            pauseDesired = paused,
            stateVersion = session.stateVersion + 1,
            updatedAt = maxOf(session.updatedAt, requestedAt),
        )
    }
}
