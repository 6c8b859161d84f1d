/*
 * Saves a heart-rate batch: filterRealtimeHistoryDuplicates drops some records, each survivor gets
 * a local id from user, device, type, timestamp, mode and source, one record per user, device and
 * timestamp is kept, and one transaction clears other rows at those timestamps and then upserts.
 * Sync tasks and the daily-summary refresh follow, and the count written is returned.
 */
package com.oblafen.ring.data.repository

import androidx.room.withTransaction
import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.data.local.entity.HeartRateEntity
import kotlinx.coroutines.CoroutineScope

internal class HeartRateUpsertBlock(
    private val records: List<HeartRateEntity>,
    private val impl: HealthRepositoryImpl,
) {
    suspend operator fun invoke(scope: CoroutineScope): Int {
        // Empty input skips the filter, the database and the sync work, and reports 0.
        if (records.isEmpty()) return 0

        val toSave = impl.filterRealtimeHistoryDuplicates(
            records,
            "heart_rate",
            { it.userId },
            { it.deviceId },
            { record ->
                impl.dedupSample(
                    record.timestamp,
                    record.measureMode,
                    record.source,
                    listOf(record.bpm.toLong()),
                )
            },
            { userId, deviceId, startTimestamp, endTimestamp ->
                impl.db.heartRateDao().findRealtimeSingles(userId, deviceId, startTimestamp, endTimestamp)
            },
        )
        if (toSave.isEmpty()) {
            return 0
        }

        // distinctBy keeps the first record of each user/device/timestamp group, so records at
        // timestamp 1000 with modes A then B yield one row, mode A's.
        val equalTimestampRecords = toSave
            .map { record ->
                record.copy(
                    localId = LocalIdGenerator.buildHealthRecordId(
                        record.userId,
                        record.deviceId,
                        "heart_rate",
                        record.timestamp,
                        record.measureMode,
                        record.source,
                    )
                )
            }
            .distinctBy { Triple(it.userId, it.deviceId, it.timestamp) }

        // Room rolls back the deletes if upsertAll throws, so old rows survive a failed write.
        impl.db.withTransaction {
            equalTimestampRecords.forEach { record ->
                impl.db.heartRateDao().deleteDuplicatesForTimestamp(
                    record.userId,
                    record.deviceId,
                    record.timestamp,
                    record.localId,
                )
            }
            impl.db.heartRateDao().upsertAll(equalTimestampRecords)
        }

        // 创建同步任务
        impl.createSyncTasks(equalTimestampRecords.map { it.localId }, "heart_rate")

        impl.updateHeartRateDailySummary(equalTimestampRecords)

        return equalTimestampRecords.size
    }
}
