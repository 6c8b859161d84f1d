/*
 * Wraps the blood-oxygen DAO's realtime-singles lookup as a callable object, so a user, device and
 * timestamp range can be passed wherever a query function is expected.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.BloodOxygenEntity

internal class BloodOxygenSinglesQuery(
    private val repository: HealthRepositoryImpl
) {
    suspend operator fun invoke(
        userId: Long,
        deviceId: String,
        fromTimestamp: Long,
        toTimestamp: Long
    ): List<BloodOxygenEntity> = repository.db.bloodOxygenDao().findRealtimeSingles(
        userId = userId,
        deviceId = deviceId,
        from = fromTimestamp,
        to = toTimestamp,
    )
}
