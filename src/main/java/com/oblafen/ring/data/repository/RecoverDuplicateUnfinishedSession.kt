/*
 * Resolves the case where several unfinished sessions exist for one user and device. Sessions are
 * sorted by newest startTime, with the larger localId breaking ties. The first one is returned
 * untouched, and every other one is stored as abandoned and stopped. Returns null when none are
 * unfinished.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

internal suspend fun SportRepositoryImpl.recoverDuplicateUnfinishedSession(
    userId: Long,
    deviceId: String,
    recoveredAt: Long,
): SportSessionEntity? {
    val dao = db.sportSessionDao()
    val sessions = dao.findUnfinishedSessions(userId, deviceId)
        .sortedWith(
            compareByDescending<SportSessionEntity> { it.startTime }
                .thenByDescending { it.localId },
        )
    val primary = sessions.firstOrNull() ?: return null
    // Every unfinished session except the newest one is closed as abandoned.
    sessions.drop(1).forEach { duplicate ->
        val normalized = duplicate.clearCommandEnvelope(
            duplicate.stateVersion + 1,
            recoveredAt,
        )
        // Existing endTime, stoppedAt and stopErrorMessage values are kept, and recoveredAt or the
        // recovery marker only fills them when null. stopLastError is always overwritten, and
        // uploadStatus is reset to 0.
        dao.upsert(
            normalized.copy(
                status = "abandoned",
                controlState = "stopped",
                endTime = duplicate.endTime ?: recoveredAt,
                stoppedAt = duplicate.stoppedAt ?: recoveredAt,
                stopErrorMessage = duplicate.stopErrorMessage ?: "duplicate_active_recovered",
                uploadStatus = 0,
                stopLastError = "duplicate_active_recovered",
            ),
        )
    }
    return primary
}
