/*
 * Turns a batch of BLE step records into activity entities with stable ids. In one Room
 * transaction it then removes other rows sharing each entity's identity, upserts the batch and
 * rebuilds the daily summaries the batch touches. The returned count is the number of distinct ids
 * left after deduplicating within the batch.
 */
package com.oblafen.ring.data.repository

import androidx.room.withTransaction

import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.data.ble.model.BleStepRecord
import com.oblafen.ring.data.local.entity.ActivityRecordEntity

/**
 * 将零碎的 BLE 活动记录一次性落库，并重建对应日期的统计。
 * duplicate identity 会在落库前先清理，只对当前批次触达的日期进行重算。
 * @return 实际写入的唯一记录数
 */
internal suspend fun SportRepositoryImpl.syncActivityDailyRecords(
    records: List<BleStepRecord>,
    userId: Long,
    deviceId: String,
): Int {
    // 空输入直接返回 0。
    if (records.isEmpty()) return 0

    // One timestamp serves the whole batch, so all entities share createdAt and updatedAt.
    val now = System.currentTimeMillis()
    // A missing endTime falls back to startTime, and that same value feeds both the id and the
    // entity.
    val entities = records.map { record ->
        val endTime = record.endTime ?: record.startTime
        // The id comes from user, device, type, times and source, so resyncing the same record
        // yields the same localId and the upsert replaces the row.
        val stableRecordId = LocalIdGenerator.buildStepRecordId(
            userId = userId,
            deviceId = deviceId,
            dataType = "activity",
            startTime = record.startTime,
            endTime = endTime,
            source = record.source,
        )
        // Null distance or calories become 0, and toInt truncates calories, so 12.9 kcal is stored
        // as 12.
        ActivityRecordEntity(
            localId = stableRecordId,
            sdkRecordId = null,
            userId = userId,
            deviceId = deviceId,
            startTime = record.startTime,
            endTime = endTime,
            steps = record.steps,
            distanceMeters = record.distanceMeters ?: 0,
            caloriesKcal = record.caloriesKcal?.toInt() ?: 0,
            source = record.source,
            uploadStatus = 0,
            createdAt = now,
            updatedAt = now,
        )
    }.distinctBy { it.localId }

    // distinctBy keeps the first record per id. Delete, upsert and rebuild commit or roll back
    // together, so summaries never reflect a half-written batch.
    db.withTransaction {
        // This removes rows with the same identity fields but a different localId, keeping the row
        // about to be upserted.
        entities.forEach { entity ->
            db.activityRecordDao().deleteDuplicatesForIdentity(
                userId = entity.userId,
                deviceId = entity.deviceId,
                startTime = entity.startTime,
                endTime = entity.endTime,
                source = entity.source,
                keepLocalId = entity.localId,
            )
        }
        db.activityRecordDao().upsertAll(entities)
        // 仅重算受影响日期的统计快照。
        activityDailySummaryRebuilder.rebuildAffected(entities)
    }

    // The count includes entities that only replaced existing rows.
    return entities.size
}
