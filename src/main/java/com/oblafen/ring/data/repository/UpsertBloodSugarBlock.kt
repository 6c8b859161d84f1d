/*
 * Writes a batch of blood sugar records. They first pass through the repository's realtime-history
 * duplicate filter under the "blood_sugar" metric, and each survivor gets a localId built from its
 * user, device, metric, timestamp, mode and source. One record per user, device and timestamp is
 * kept and written in a single database transaction. Sync tasks and the daily summary follow, and
 * the written count is returned.
 */
package com.oblafen.ring.data.repository

import androidx.room.withTransaction
import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.data.local.entity.BloodSugarEntity
import kotlinx.coroutines.CoroutineScope

internal class UpsertBloodSugarBlock(
    private val records: List<BloodSugarEntity>,
    private val repository: HealthRepositoryImpl,
) {
    suspend operator fun invoke(scope: CoroutineScope): Int {
        // An empty batch returns 0 before any lookup or database work.
        if (records.isEmpty()) return 0
        val normalizedRecords = repository.filterRealtimeHistoryDuplicates(
            records = records,
            metric = "blood_sugar",
            userIdOf = { it.userId },
            deviceIdOf = { it.deviceId },
            sampleOf = { record ->
                repository.dedupSample(
                    timestamp = record.timestamp,
                    measureMode = record.measureMode,
                    source = record.source,
                    values = listOf(repository.quantizedValue(record.bloodSugarMmol, 1000)),
                )
            },
            fetchRealtime = { userId, deviceId, rangeStartMs, rangeEndMs ->
                repository.db.bloodSugarDao().findRealtimeSingles(userId, deviceId, rangeStartMs, rangeEndMs)
            },
        ).map { record ->
            val stableId = LocalIdGenerator.buildHealthRecordId(
                record.userId,
                record.deviceId,
                "blood_sugar",
                record.timestamp,
                record.measureMode,
                record.source,
            )
            record.copy(localId = stableId)
        }
        // The filter can drop every record, so this check is needed as well as the first.
        if (normalizedRecords.isEmpty()) return 0
        // When records share user, device and timestamp, distinctBy keeps the first in list order.
        val distinctRecords = normalizedRecords
            .distinctBy { Triple(it.userId, it.deviceId, it.timestamp) }
        // Each delete keeps the record's own localId, and all deletes run before upsertAll inside
        // the same transaction.
        repository.db.withTransaction {
            distinctRecords.forEach { record ->
                repository.db.bloodSugarDao().deleteDuplicatesForTimestamp(
                    userId = record.userId,
                    deviceId = record.deviceId,
                    timestamp = record.timestamp,
                    keepLocalId = record.localId,
                )
            }
            repository.db.bloodSugarDao().upsertAll(distinctRecords)
        }
        // These run only after the transaction returns, and only over the deduplicated list.
        repository.createSyncTasks(distinctRecords.map { it.localId }, "blood_sugar")
        repository.updateBloodSugarDailySummary(distinctRecords)
        return distinctRecords.size
    }
}
