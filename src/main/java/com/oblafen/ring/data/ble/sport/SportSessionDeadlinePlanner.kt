/*
 * Works out when a session in the stopping state next needs attention, or null when nothing is
 * scheduled.
 */
package com.oblafen.ring.data.ble.sport

import com.oblafen.ring.data.local.entity.SportSessionEntity

internal const val SPORT_CHANNEL_RELEASE_RETRY_MILLIS = 5_000L

internal object SportSessionDeadlinePlanner {
    /**
     * Branches are checked in order, so later stop stages win. An exhausted stop round ends
     * scheduling. A released channel or confirmed quiet waits 5 s. Before stop success, the stored
     * stop retry time is used.
     */
    fun nextDeadlineAt(state: SportSessionDeadlineState?): Long? = when {
        state == null -> null
        state.stopRoundExhaustedAt != null -> null
        state.sportRealtimeReleasedAt != null -> state.sportRealtimeReleasedAt + SPORT_CHANNEL_RELEASE_RETRY_MILLIS
        state.monitoringQuietConfirmedAt != null -> state.monitoringQuietConfirmedAt + SPORT_CHANNEL_RELEASE_RETRY_MILLIS
        state.stopSucceededAt != null -> {
            val start = state.stopSucceededAt
            // Waits 5 s after the later of stop success and the last monitoring-mode time, capped
            // at 10 s after stop success. Example: stop at 0 and monitoring at 8000 gives
            // min(13000, 10000) = 10000.
            val quietStart = maxOf(start, state.lastMonitoringModeAt ?: start)
            minOf(quietStart + SPORT_CHANNEL_RELEASE_RETRY_MILLIS, start + 10_000L)
        }
        else -> state.nextStopRetryAt
    }

    fun nextSessionDeadlineAt(session: SportSessionEntity?): Long? {
        // Only sessions with status active and controlState stopping get a deadline.
        if (session == null || session.status != "active" ||
            session.controlState != "stopping"
        ) {
            return null
        }
        return nextDeadlineAt(
            SportSessionDeadlineState(
                nextStopRetryAt = session.nextStopRetryAt,
                stopSucceededAt = session.stopSucceededAt,
                lastMonitoringModeAt = session.lastMonitoringModeAt,
                stopRoundExhaustedAt = session.stopRoundExhaustedAt,
                monitoringQuietConfirmedAt = session.monitoringQuietConfirmedAt,
                sportRealtimeReleasedAt = session.sportRealtimeReleasedAt,
            )
        )
    }
}
