/*
 * Handles a monitoring-mode event for a sport session. It returns null when the expected version
 * is stale or the session is stopped. Otherwise it returns the session either unchanged or with
 * the event time recorded and the quiet confirmation cleared.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

internal class MonitoringEventSessionUpdate(
    private val expectedVersion: Int,
    private val receivedAt: Long,
) : (SportSessionEntity) -> SportSessionEntity? {
    override fun invoke(session: SportSessionEntity): SportSessionEntity? {
        if (
            session.stateVersion != expectedVersion ||
            session.controlState == "stopped"
        ) return null
        val releasedAt = session.sportRealtimeReleasedAt
        // Once realtime has been released, the event is accepted but changes nothing.
        if (releasedAt != null) return session
        val lastMonitoringModeAt = session.lastMonitoringModeAt ?: Long.MIN_VALUE
        // Only events newer than the last recorded one move the session forward.
        if (lastMonitoringModeAt >= receivedAt) return session
        return session.copy(
            updatedAt = maxOf(session.updatedAt, receivedAt),
            lastMonitoringModeAt = receivedAt,
            monitoringQuietConfirmedAt = null,
        )
    }
}
