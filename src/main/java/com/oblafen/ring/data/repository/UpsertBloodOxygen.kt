package com.oblafen.ring.data.repository

import androidx.room.withTransaction
import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns how many records were written after filtering, not how many came in, and 0 when nothing
 * is left.
 */
internal suspend fun HealthRepositoryImpl.upsertBloodOxygen(records: List<BloodOxygenEntity>): Int =
    withContext(Dispatchers.IO) {
        if (records.isEmpty()) return@withContext 0
        // The local id comes only from user, device, type, timestamp, mode and source, so a
        // repeated sample gets the same id. distinctBy then keeps only the first record for each
        // user, device and timestamp.
        val recordsWithIds = filterRealtimeHistoryDuplicates(
            records = records,
            dataType = "blood_oxygen",
            userIdOf = { it.userId },
            deviceIdOf = { it.deviceId },
            dedupKeyOf = { record ->
                dedupSample(record.timestamp, record.measureMode, record.source, listOf(record.spo2.toLong()))
            },
            exactLookup = { userId, deviceId, startTime, endTime ->
                db.bloodOxygenDao().findRealtimeSingles(userId, deviceId, startTime, endTime)
            }
        ).map { it ->
            it.copy(
                localId = LocalIdGenerator.buildHealthRecordId(
                    it.userId,
                    it.deviceId,
                    "blood_oxygen",
                    it.timestamp,
                    it.measureMode,
                    it.source
                )
            )
        }.distinctBy { Triple(it.userId, it.deviceId, it.timestamp) }
        if (recordsWithIds.isEmpty()) return@withContext 0
        // Sync tasks and the daily summary start only after the commit; if either throws, the rows
        // stay written.
        db.withTransaction { recordsWithIds.forEach { db.bloodOxygenDao().upsert(it) } }
        createSyncTasks(recordsWithIds.map { it.localId }, "blood_oxygen")
        updateBloodOxygenDailySummary(recordsWithIds)
        recordsWithIds.size
    }
