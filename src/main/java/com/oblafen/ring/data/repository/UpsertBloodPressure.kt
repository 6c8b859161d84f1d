package com.oblafen.ring.data.repository

import androidx.room.withTransaction
import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.data.local.entity.BloodPressureEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns how many records were written after filtering, not how many came in, and 0 when nothing
 * is left.
 */
internal suspend fun HealthRepositoryImpl.upsertBloodPressure(records: List<BloodPressureEntity>): Int =
    withContext(Dispatchers.IO) {
        if (records.isEmpty()) return@withContext 0
        // Readings with the same user, device and timestamp but a different mode or source get
        // different ids. distinctBy keeps only the first of them.
        val recordsWithIds = filterRealtimeHistoryDuplicates(
            records = records,
            dataType = "blood_pressure",
            userIdOf = { it.userId },
            deviceIdOf = { it.deviceId },
            dedupKeyOf = { record ->
                dedupSample(
                    record.timestamp,
                    record.measureMode,
                    record.source,
                    listOf(record.systolic.toLong(), record.diastolic.toLong())
                )
            },
            exactLookup = { userId, deviceId, startTime, endTime ->
                db.bloodPressureDao().findRealtimeSingles(userId, deviceId, startTime, endTime)
            }
        ).map { it ->
            it.copy(
                localId = LocalIdGenerator.buildHealthRecordId(
                    it.userId,
                    it.deviceId,
                    "blood_pressure",
                    it.timestamp,
                    it.measureMode,
                    it.source
                )
            )
        }.distinctBy { Triple(it.userId, it.deviceId, it.timestamp) }
        if (recordsWithIds.isEmpty()) return@withContext 0
        // The deletes and upsertAll share one transaction, so a failure rolls back both. Each
        // delete is given the record's own localId and runs before the upsert.
        db.withTransaction {
            recordsWithIds.forEach {
                db.bloodPressureDao()
                    .deleteDuplicatesForTimestamp(it.userId, it.deviceId, it.timestamp, it.localId)
            }
            db.bloodPressureDao().upsertAll(recordsWithIds)
        }
        // Runs only after the commit, so a failure here leaves the rows written.
        createSyncTasks(recordsWithIds.map { it.localId }, "blood_pressure")
        updateBloodPressureDailySummary(recordsWithIds)
        recordsWithIds.size
    }
