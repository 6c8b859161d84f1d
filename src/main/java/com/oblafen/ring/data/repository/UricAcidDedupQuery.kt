/*
 * Fetches realtime single uric acid rows for one user and device between start and end through the
 * uric acid DAO, in the dedup query shape.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.UricAcidEntity

internal class UricAcidDedupQuery(private val impl: HealthRepositoryImpl) :
    suspend (Long, String, Long, Long) -> List<UricAcidEntity> {
    override suspend fun invoke(
        userId: Long,
        deviceId: String,
        start: Long,
        end: Long,
    ): List<UricAcidEntity> {
        return impl.db.uricAcidDao().findRealtimeSingles(userId, deviceId, start, end)
    }
}
