/*
 * Loads stored realtime single temperature readings for one user and device between start and end,
 * the lookup filterRealtimeHistoryDuplicates checks incoming temperatures against.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.TemperatureEntity

internal class TemperatureDedupQuery(private val impl: HealthRepositoryImpl) :
    suspend (Long, String, Long, Long) -> List<TemperatureEntity> {
    override suspend fun invoke(
        userId: Long,
        deviceId: String,
        start: Long,
        end: Long,
    ): List<TemperatureEntity> {
        return impl.db.temperatureDao().findRealtimeSingles(userId, deviceId, start, end)
    }
}
