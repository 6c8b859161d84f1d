/*
 * Upserts a batch of pressure records after clearing other rows that share each record's user,
 * device and timestamp.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.PressureEntity

internal suspend fun HealthRepositoryImpl.upsertPressureTransaction(distinctRecords: List<PressureEntity>) {
    for (record in distinctRecords) {
        db.pressureDao().deleteDuplicatesForTimestamp(
            userId = record.userId,
            deviceId = record.deviceId,
            timestamp = record.timestamp,
            keepLocalId = record.localId
        )
    }
    // Upserts the whole batch only after every per-record delete has run.
    db.pressureDao().upsertAll(distinctRecords)
}
