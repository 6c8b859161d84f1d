/*
 * Fetches stored realtime single heart-rate rows for one user and device between two timestamps,
 * the same DAO lookup HeartRateUpsertBlock inlines.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.HeartRateEntity

private class HeartRateRealtimeQuery(
    private val impl: HealthRepositoryImpl,
) {
    suspend operator fun invoke(
        userId: Long,
        deviceId: String,
        startTimestamp: Long,
        endTimestamp: Long,
    ): List<HeartRateEntity> =
        impl.db.heartRateDao().findRealtimeSingles(userId, deviceId, startTimestamp, endTimestamp)
}
