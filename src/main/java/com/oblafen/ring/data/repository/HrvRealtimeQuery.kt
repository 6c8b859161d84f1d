/*
 * Fetches stored realtime single HRV rows for one user and device between two timestamps, straight
 * from the HRV DAO.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.HrvEntity

private class HrvRealtimeQuery(
    private val impl: HealthRepositoryImpl,
) {
    suspend operator fun invoke(
        userId: Long,
        deviceId: String,
        startTimestamp: Long,
        endTimestamp: Long,
    ): List<HrvEntity> =
        impl.db.hrvDao().findRealtimeSingles(userId, deviceId, startTimestamp, endTimestamp)
}
