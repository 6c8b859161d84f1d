package com.oblafen.ring.data.repository

import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.BloodOxygenDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.local.entity.SyncTaskEntity
import com.oblafen.ring.domain.repository.HealthRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HealthRepositoryImpl(private val db: AppDatabase) : HealthRepository {

    /**
     * No time zone is set, so day keys and day ranges use the default zone.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /**
     * 新增数据后创建或覆盖该 record_type 的上报任务。
     *
     * 已存在同类型任务时更新为待上报，否则新建任务。
     */
    private suspend fun createSyncTasks(recordLocalIds: List<String>, recordType: String) {
        // An empty batch returns here and leaves any existing task for this type unchanged.
        if (recordLocalIds.isEmpty()) return

        val now = System.currentTimeMillis()
        // Only the last id of the batch is stored as the task's pending id.
        val lastLocalId = recordLocalIds.lastOrNull()

        // There is at most one task per record type, so a new batch overwrites the pending id set
        // by an earlier one.
        val existingTask = db.syncTaskDao().getByType(recordType)

        if (existingTask != null) {
            // 覆盖更新：重置为待上报状态
            db.syncTaskDao().markPending(
                recordType = recordType,
                pendingLocalId = lastLocalId,
                updatedAt = now
            )
        } else {
            // 创建新任务
            db.syncTaskDao().upsert(
                SyncTaskEntity(
                    recordType,
                    lastLocalId,
                    0,
                    0,
                    5,
                    null,
                    null,
                    now,
                    now
                )
            )
        }
    }

    private fun formatDateKey(timestamp: Long): String = dateFormat.format(Date(timestamp))

    private fun getDayRange(dateKey: String): Pair<Long, Long> {
        val date = dateFormat.parse(dateKey)!!
        val start = date.time
        // The range spans a fixed 86,400,000 ms from the parsed midnight.
        val end = start + 24 * 60 * 60 * 1000
        return Pair(start, end)
    }

    // ============================================================
    // 心率每日汇总：按用户/设备/日期分组，加载当天相关的睡眠会话和阶段后计算
    // ============================================================

    private suspend fun updateHeartRateDailySummary(records: List<HeartRateEntity>) {
        val grouped = records.groupBy { Triple(it.userId, it.deviceId, formatDateKey(it.timestamp)) }

        // The new records only select which days to refresh; each summary is recomputed from
        // stored data, once per user, device and day.
        grouped.forEach { (key, _) ->
            val (userId, deviceId, dateKey) = key
            val (dayStart, dayEnd) = getDayRange(dateKey)

            // 睡眠会话可能跨越午夜，查询范围前后各扩展 12 小时
            val sessions = db.sleepSessionDao().getRange(
                userId, deviceId, dayStart - 12 * 60 * 60 * 1000L, dayEnd + 12 * 60 * 60 * 1000L
            )
            // The stage query is skipped when no sessions were found.
            val stages = if (sessions.isEmpty()) {
                emptyList()
            } else {
                db.sleepStageDao().getBySessions(userId, deviceId, sessions.map { it.localId })
            }

            calculateHeartRateDailySummary(userId, deviceId, dateKey, sessions, stages)
        }
    }

    // ============================================================
    // 血氧每日汇总计算
    // ============================================================

    private suspend fun updateBloodOxygenDailySummary(records: List<BloodOxygenEntity>) {
        val grouped = records.groupBy { Triple(it.userId, it.deviceId, formatDateKey(it.timestamp)) }

        grouped.forEach { (key, _) ->
            val (userId, deviceId, dateKey) = key
            val (dayStart, dayEnd) = getDayRange(dateKey)

            // Aggregates come back null when the day has no rows, which is stored as 0.
            val avg = db.bloodOxygenDao().getAvgSpo2(userId, deviceId, dayStart, dayEnd) ?: 0f
            val max = db.bloodOxygenDao().getMaxSpo2(userId, deviceId, dayStart, dayEnd) ?: 0
            val min = db.bloodOxygenDao().getMinSpo2(userId, deviceId, dayStart, dayEnd) ?: 0
            val count = db.bloodOxygenDao().countRange(userId, deviceId, dayStart, dayEnd)

            val now = System.currentTimeMillis()
            // The id is built from user, device, date and type, so each upsert replaces that day's
            // summary.
            db.bloodOxygenDailySummaryDao().upsert(
                BloodOxygenDailySummaryEntity(
                    localId = LocalIdGenerator.buildDailySummaryId(userId, deviceId, dateKey, "blood_oxygen"),
                    userId = userId,
                    deviceId = deviceId,
                    dateKey = dateKey,
                    avgSpo2 = avg.toInt(),
                    maxSpo2 = max,
                    minSpo2 = min,
                    readingCount = count,
                    version = 0,
                    createdAt = now,
                    updatedAt = now
                )
            )
        }
    }
}
