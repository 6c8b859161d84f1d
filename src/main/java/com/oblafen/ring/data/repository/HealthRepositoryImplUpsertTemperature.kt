/*
 * Saves temperature records in one transaction, first deleting other rows for the same user,
 * device and timestamp, so each timestamp keeps only the record being saved.
 */
package com.oblafen.ring.data.repository

import androidx.room.withTransaction
import com.oblafen.ring.data.local.entity.TemperatureEntity

internal suspend fun HealthRepositoryImpl.upsertTemperatureRecords(distinctRecords: List<TemperatureEntity>) {
    db.withTransaction {
        distinctRecords.forEach { record ->
            db.temperatureDao().deleteDuplicatesForTimestamp(
                userId = record.userId,
                deviceId = record.deviceId,
                timestamp = record.timestamp,
                keepLocalId = record.localId,
            )
        }
        db.temperatureDao().upsertAll(distinctRecords)
    }
}
