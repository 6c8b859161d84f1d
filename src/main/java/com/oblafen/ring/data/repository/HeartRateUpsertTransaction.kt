/*
 * Runs one delete per record, passing its user, device, timestamp and its own localId to keep,
 * then upserts the whole list in one call, so every delete happens before the upsert.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.HeartRateEntity

internal class HeartRateUpsertTransaction(
    private val distinctRecords: List<HeartRateEntity>,
    private val repository: HealthRepositoryImpl,
) {
    suspend operator fun invoke() {
        distinctRecords.forEach { record ->
            repository.db.heartRateDao().deleteDuplicatesForTimestamp(
                userId = record.userId,
                deviceId = record.deviceId,
                timestamp = record.timestamp,
                keepLocalId = record.localId,
            )
        }
        repository.db.heartRateDao().upsertAll(distinctRecords)
    }
}
