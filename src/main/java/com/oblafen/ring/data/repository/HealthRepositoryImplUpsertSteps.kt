/*
 * Normalizes step activity records, replaces rows that share their identity, upserts them and
 * rebuilds the affected daily summaries in one transaction, then queues sync tasks.
 */
package com.oblafen.ring.data.repository

import androidx.room.withTransaction
import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.data.local.entity.ActivityRecordEntity

internal suspend fun HealthRepositoryImpl.upsertStepsBody(records: List<ActivityRecordEntity>): Int {
    if (records.isEmpty()) return 0

    val normalizedRecords = records.map { record ->
        val normalizedStart = record.startTime
        // An end before the start becomes the start, e.g. start 1000 and end 900 give end 1000.
        val normalizedEnd = maxOf(record.startTime, record.endTime)
        // The id is rebuilt from the identity fields, so records with the same identity collapse
        // under distinctBy below and only the first one is kept.
        val normalizedLocalId = LocalIdGenerator.buildStepRecordId(
            userId = record.userId,
            deviceId = record.deviceId,
            dataType = "activity",
            startTime = normalizedStart,
            endTime = normalizedEnd,
            source = record.source,
        )
        record.copy(
            localId = normalizedLocalId,
            endTime = normalizedEnd,
        )
    }.distinctBy { it.localId }

    db.withTransaction {
        // Other rows with this identity but a different local id are removed first, leaving one
        // row per identity.
        normalizedRecords.forEach { record ->
            db.activityRecordDao().deleteDuplicatesForIdentity(
                userId = record.userId,
                deviceId = record.deviceId,
                startTime = record.startTime,
                endTime = record.endTime,
                source = record.source,
                keepLocalId = record.localId,
            )
        }
        db.activityRecordDao().upsertAll(normalizedRecords)
        // 活动入库后重建受影响的每日汇总
        activityDailySummaryRebuilder.rebuildAffected(normalizedRecords)
    }
    createSyncTasks(normalizedRecords.map { it.localId }, "activity")
    return normalizedRecords.size
}
