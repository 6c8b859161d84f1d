/*
 * Records that monitoring is quiet after a successful stop, bumping the state version. It returns
 * null if the stop has not succeeded or the guards fail.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

internal class ConfirmMonitoringQuietUpdate(
    private val expectedVersion: Int,
    private val confirmedAt: Long,
) : (SportSessionEntity) -> SportSessionEntity? {
    override fun invoke(session: SportSessionEntity): SportSessionEntity? {
        val stopSucceededAt = session.stopSucceededAt ?: return null
        // With no mode change recorded, Long.MIN_VALUE leaves stopSucceededAt as the only lower
        // bound on confirmedAt.
        val modeChangedAt = session.lastMonitoringModeAt ?: Long.MIN_VALUE
        if (
            session.stateVersion != expectedVersion ||
            session.status != "active" ||
            session.controlState != "stopping" ||
            confirmedAt < maxOf(stopSucceededAt, modeChangedAt)
        ) return null
        return session.copy(
            monitoringQuietConfirmedAt = confirmedAt,
            updatedAt = maxOf(session.updatedAt, confirmedAt),
            stateVersion = session.stateVersion + 1,
        )
    }
}
