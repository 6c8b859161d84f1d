/*
 * For each record, deletes duplicate blood-oxygen rows with the same user, device and timestamp,
 * passing its local id as the one to keep. Then it upserts every record in one call.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.BloodOxygenEntity

internal suspend fun replaceBloodOxygenRecords(
    repository: HealthRepositoryImpl,
    distinctRecords: List<BloodOxygenEntity>
) {
    distinctRecords.forEach { record ->
        repository.db.bloodOxygenDao().deleteDuplicatesForTimestamp(
            userId = record.userId,
            deviceId = record.deviceId,
            timestamp = record.timestamp,
            keepLocalId = record.localId
        )
    }
    repository.db.bloodOxygenDao().upsertAll(distinctRecords)
}
