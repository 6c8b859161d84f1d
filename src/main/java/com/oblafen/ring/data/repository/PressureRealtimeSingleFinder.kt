/*
 * Exposes the pressure DAO's realtime-single lookup as a suspend function object over the
 * repository's database.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.PressureEntity

/** PressureEntity 单条查询 */
internal class PressureRealtimeSingleFinder(private val repo: HealthRepositoryImpl) : suspend (Long, String, Long, Long) -> List<PressureEntity> {
    /**
     * Arguments arrive in the order user, device, start, end and are forwarded unchanged.
     */
    override suspend fun invoke(userId: Long, deviceId: String, startTimestamp: Long, endTimestamp: Long): List<PressureEntity> =
        repo.db.pressureDao().findRealtimeSingles(userId, deviceId, startTimestamp, endTimestamp)
}
