/*
 * Validates incoming pressure readings and runs the valid ones through
 * filterRealtimeHistoryDuplicates with pressure-specific selectors. It then gives each record a
 * fresh localId and writes the batch in one transaction. Only after that does it queue sync tasks
 * and refresh the daily pressure summary.
 */
package com.oblafen.ring.data.repository

import androidx.room.withTransaction
import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.core.common.PressureValueFilter
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.entity.PressureEntity

internal suspend fun HealthRepositoryImpl.upsertPressureRecords(records: List<PressureEntity>): Int {
    if (records.isEmpty()) {
        return 0
    }

    val validRecords = records.filter { record ->
        val valid = PressureValueFilter.isValid(record.pressureValue)
        if (!valid) {
            AppLogger.w("HealthRepositoryImpl", "upsertPressure: drop invalid ${PressureValueFilter.invalidReason(record.pressureValue)}")
        }
        valid
    }

    // Each early return gives 0, and no sync task or summary update happens.
    if (validRecords.isEmpty()) {
        return 0
    }

    val samePossibleRecords = filterRealtimeHistoryDuplicates(
        validRecords,
        "pressure",
        PressureUserIdSelector,
        PressureDeviceIdSelector,
        PressureDedupSampler(this),
        PressureRealtimeSingleFinder(this)
    )
    if (samePossibleRecords.isEmpty()) {
        return 0
    }

    // Rebuild the local id and keep only the first record per (userId, deviceId, timestamp).
    val normalizedRecords = samePossibleRecords.map { record ->
        record.copy(
            localId = LocalIdGenerator.buildHealthRecordId(
                record.userId,
                record.deviceId,
                "pressure",
                record.timestamp,
                record.measureMode,
                record.source
            )
        )
    }.distinctBy { Triple(it.userId, it.deviceId, it.timestamp) }

    // Sync tasks and the summary update run after this block, so they use the same rebuilt localId
    // values that were written.
    db.withTransaction {
        upsertPressureTransaction(normalizedRecords)
    }

    createSyncTasks(normalizedRecords.map { it.localId }, "pressure")
    updatePressureDailySummary(normalizedRecords)
    // This counts records after distinctBy; for example, three valid records where two share user,
    // device and timestamp return 2.
    return normalizedRecords.size
}
