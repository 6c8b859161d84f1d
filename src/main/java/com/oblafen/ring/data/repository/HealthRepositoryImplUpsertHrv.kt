package com.oblafen.ring.data.repository

import androidx.room.withTransaction
import com.oblafen.ring.core.common.HrvValueFilter
import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.entity.HrvEntity

/**
 * HRV 写入（丢弃非法值）：
 * - 仅持久化通过 [HrvValueFilter.isValid] 校验的值；
 * - 非法值丢弃并记录告警；
 * - 入库前分配确定 localId 并按 `(userId, deviceId, timestamp)` 去重，事务内清理重复记录后写入；
 * - 更新 HRV 每日汇总。
 */
internal suspend fun HealthRepositoryImpl.upsertHrv(records: List<HrvEntity>): Int {
    if (records.isEmpty()) return 0

    // 过滤非法 HRV 值，每条被丢弃的记录都记录告警
    val kept = records.filter { record ->
        val valid = HrvValueFilter.isValid(record.hrvValue)
        if (!valid) {
            AppLogger.w("HealthRepository", "upsertHrv: drop invalid ${HrvValueFilter.invalidReason(record.hrvValue)}")
        }
        valid
    }
    // When every record fails validation, return before any database write, sync task or summary
    // update.
    if (kept.isEmpty()) return 0
    val dedupRecords = filterRealtimeHistoryDuplicates(
        kept,
        "hrv",
        { it.userId },
        { it.deviceId },
        hrvDedupSample(),
        hrvRealtimeSingles(),
    )
    if (dedupRecords.isEmpty()) return 0
    val recordsWithIds = dedupRecords.map { record ->
        record.copy(
            localId = LocalIdGenerator.buildHealthRecordId(
                userId = record.userId,
                deviceId = record.deviceId,
                metricType = "hrv",
                timestamp = record.timestamp,
                measureMode = record.measureMode,
                source = record.source
            )
        )
    }
    // Keeps the first record for each (userId, deviceId, timestamp). Later ones in the batch are
    // dropped, even though their localId may differ by measureMode or source.
    val distinctRecords = recordsWithIds
        .distinctBy { Triple(it.userId, it.deviceId, it.timestamp) }

    db.withTransaction {
        for (record in distinctRecords) {
            // Deleting before the upsert, in the same transaction, leaves one row per timestamp:
            // the one with this localId.
            db.hrvDao().deleteDuplicatesForTimestamp(
                userId = record.userId,
                deviceId = record.deviceId,
                timestamp = record.timestamp,
                keepLocalId = record.localId
            )
        }
        db.hrvDao().upsertAll(distinctRecords)
    }

    // Sync tasks and the daily summary run only after the transaction completes, and only for rows
    // actually written.
    createSyncTasks(distinctRecords.map { it.localId }, "hrv")
    updateHrvDailySummary(distinctRecords)
    // Can be smaller than records.size after filtering and dedup.
    return distinctRecords.size
}

/** HrvEntity -> DedupSample 转换器 */
private fun HealthRepositoryImpl.hrvDedupSample(): (HrvEntity) -> RealtimeHistoryDedupSample {
    return { record ->
        dedupSample(
            timestamp = record.timestamp,
            measureMode = record.measureMode,
            source = record.source,
            values = listOf(quantizedValue(record.hrvValue, valueQuantum = 100)),
        )
    }
}

/** HrvEntity 单条查询 */
private fun HealthRepositoryImpl.hrvRealtimeSingles(): suspend (Long, String, Long, Long) -> List<HrvEntity> {
    return { userId, deviceId, startTimestamp, endTimestamp ->
        db.hrvDao().findRealtimeSingles(userId, deviceId, startTimestamp, endTimestamp)
    }
}
