package com.oblafen.ring.data.repository

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.core.common.PressureValueFilter
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.PressureDailySummaryEntity
import com.oblafen.ring.data.local.entity.PressureEntity
import com.oblafen.ring.domain.repository.HealthRepository
import com.oblafen.ring.domain.repository.HeartRateSummary
import kotlinx.coroutines.withContext

class HealthRepositoryImpl(
    private val db: AppDatabase,
    private val dispatcherProvider: DispatcherProvider,
) : HealthRepository {
    override suspend fun getHeartRateSummary(userId: Long, deviceId: String, startTime: Long, endTime: Long): com.oblafen.ring.domain.repository.HeartRateSummary? = withContext(dispatcherProvider.io) {
        val records = db.heartRateDao().getRange(userId, deviceId, startTime, endTime)
        // With no heart-rate points in the range, the summary is null and sleep data is never
        // queried.
        if (records.isEmpty()) return@withContext null
        val latest = records.lastOrNull()?.bpm
        // 真实睡眠区间判定：心跳点时间戳落在任意睡眠 stage 时间范围内（排除 stageType 3）即视为睡眠期间。
        // 用闭开区间 [start, end)：start 含、end 不含。
        // 前后多取 12 小时窗口，覆盖跨天的睡眠。
        val extendedStart = startTime - 12 * 60 * 60 * 1000
        // 12 * 60 * 60 * 1000 = 43,200,000 fits in Int before being widened to Long.
        val extendedEnd = endTime + 12 * 60 * 60 * 1000
        val sleepSessions = db.sleepSessionDao().getRange(userId, deviceId, extendedStart, extendedEnd)
        // The stage query runs only when at least one session exists.
        val sleepStages = if (sleepSessions.isEmpty()) emptyList() else {
            db.sleepStageDao().getBySessions(userId, deviceId, sleepSessions.map { it.localId })
        }
        val sleepRanges: List<Pair<Long, Long>> = sleepStages
            .filter { it.stageType != 3 }
            .map { it.startTime to it.endTime }
        fun isInSleep(timestamp: Long): Boolean = sleepRanges.any { timestamp >= it.first && timestamp < it.second }
        // Points with bpm <= 0 are left out of the average.
        val awakeRecords = records.filter { !isInSleep(it.timestamp) && it.bpm > 0 }
        // 清醒时心率平均值：仅聚合睡眠期间以外的心跳点。
        val sleepingAvgBpm = if (awakeRecords.isNotEmpty()) awakeRecords.map { it.bpm }.average().toInt() else null
        // 真静息心率：用扩展后的数据窗口查询到完整夜间样本后再二次过滤命中睡眠期间。
        // 取排序后 10%-20% 区间的平均值，该区间为空时取最低 15%（至少 3 个）的平均；忽略 bpm <= 0 的值。
        val restingWindowDao = db.heartRateDao().getRange(userId, deviceId, extendedStart, extendedEnd)
        // Resting uses the extended window, while latest, max and the awake average use only the
        // requested range.
        val sleepHrSamples = restingWindowDao.filter { isInSleep(it.timestamp) && it.bpm > 0 }
        // 最少 5 个样本才计算静息心率。
        // 不限定时段——只要传入的数据确实在睡眠时间内，就用这些数据计算。
        val minSleepSamples = 5
        val resting = if (sleepHrSamples.size >= minSleepSamples) {
            val sorted = sleepHrSamples.map { it.bpm }.sorted()
            val n = sorted.size
            // Truncation toward zero: 0.10 * 9 = 0.9 becomes index 0.
            val startIdx = (n * 0.10).toInt().coerceAtLeast(0)
            // For n >= 5, startIdx + 1 <= n, so bottom holds at least one value. Example: n = 25
            // gives indices 2..4; n = 5 gives index 0 only.
            val endIdx = (n * 0.20).toInt().coerceAtLeast(startIdx + 1).coerceAtMost(n)
            val bottom = sorted.subList(startIdx, endIdx)
            if (bottom.isNotEmpty()) bottom.average().toInt()
            else sorted.take((n * 0.15).toInt().coerceAtLeast(3)).average().toInt()
        } else null
        val maxBpm = records.maxOfOrNull { it.bpm }
        AppLogger.d("HeartRateSummary", "summary: latest=$latest, max=$maxBpm, awakeAvg=$sleepingAvgBpm, " +
            "resting=$resting, totalRecords=${records.size}, awakeRecords=${awakeRecords.size}, " +
            "sleepHRRecords=${sleepHrSamples.size}, sleepSessions=${sleepSessions.size}, " +
            "realSleepRanges=${sleepRanges}")
        com.oblafen.ring.domain.repository.HeartRateSummary(
            latestBpm = latest,
            maxBpm = maxBpm,
            sleepingAvgBpm = sleepingAvgBpm,
            restingBpm = resting,
        )
    }
    private suspend fun updatePressureDailySummary(records: List<PressureEntity>) {
        // Grouping only yields distinct user, device and day keys. Each day is recomputed from all
        // stored rows, so the records must already be saved.
        records.groupBy { Triple(it.userId, it.deviceId, formatDateKey(it.timestamp)) }.forEach { (key, _) ->
            val (userId, deviceId, dateKey) = key
            val (dayStart, dayEnd) = getDayRange(dateKey)
            val dayRecords = db.pressureDao().getRange(userId, deviceId, dayStart, dayEnd).filter { PressureValueFilter.isValid(it.pressureValue) }
            // A day with no valid values stores 0 for avg, max and min.
            val avg = dayRecords.map { it.pressureValue }.average().takeIf { !it.isNaN() }?.toFloat() ?: 0f
            val max = dayRecords.maxOfOrNull { it.pressureValue } ?: 0f
            val min = dayRecords.minOfOrNull { it.pressureValue } ?: 0f
            val sampleCount = dayRecords.size
            val now = System.currentTimeMillis()
            db.pressureDailySummaryDao().upsert(
                PressureDailySummaryEntity(
                    localId = LocalIdGenerator.buildDailySummaryId(userId, deviceId, dateKey, "pressure"),
                    userId = userId,
                    deviceId = deviceId,
                    dateKey = dateKey,
                    avgValue = avg,
                    maxValue = max,
                    minValue = min,
                    sampleCount = sampleCount,
                    isSynced = 0,
                    createdAt = now,
                    updatedAt = now
                )
            )
        }
    }
}
