package com.oblafen.ring.data.repository

import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.HeartRateDailySummaryEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity
import com.oblafen.ring.domain.repository.HealthRepository

class HealthRepositoryImpl(
    private val db: AppDatabase,
) : HealthRepository {
    private suspend fun calculateHeartRateDailySummary(
        userId: Long,
        deviceId: String,
        dateKey: String,
        sessions: List<SleepSessionEntity>,
        stages: List<SleepStageEntity>,
    ) {
        val (dayStart, dayEnd) = getDayRange(dateKey)

        db.heartRateDao().getRange(userId, deviceId, dayStart, dayEnd).let { heartRateRecords ->
            val latestBpm = heartRateRecords.lastOrNull()?.bpm ?: 0
            // The DAO aggregates return null when no rows match, which is stored as 0.
            val avgBpm = db.heartRateDao().getAvgBpm(userId, deviceId, dayStart, dayEnd) ?: 0f
            val maxBpm = db.heartRateDao().getMaxBpm(userId, deviceId, dayStart, dayEnd) ?: 0
            val minBpm = db.heartRateDao().getMinBpm(userId, deviceId, dayStart, dayEnd) ?: 0
            val totalSamples = db.heartRateDao().countRange(userId, deviceId, dayStart, dayEnd)

            // 计算醒着平均心率（排除心率中的睡眠段）
            val firstSleepStart = sessions.minOfOrNull { it.startTime } ?: dayStart
            // With no sessions, the query falls back to the whole day range.
            val lastSleepEnd = sessions.maxOfOrNull { it.endTime } ?: dayEnd

            // 构建睡眠时间段列表（排除阶段类型 3）
            val sleepRanges = stages
                .filter { it.stageType != 3 }
                .map { Pair(it.startTime, it.endTime) }

            // Sleep ranges come from the stages, not the sessions. Samples with bpm 0 or below are
            // dropped before averaging.
            val nonSleepingBpm = heartRateRecords.filter {
                !isInSleep(sleepRanges, it.timestamp) && it.bpm > 0
            }
            val nonSleepingAvgBpm = if (nonSleepingBpm.isNotEmpty()) {
                nonSleepingBpm.map { it.bpm }.average().toInt()
            } else 0

            // 计算静息心率（睡眠时段中的低位心率）
            db.heartRateDao().getRange(userId, deviceId, firstSleepStart, lastSleepEnd).let { allSleepHr ->
                val sleepHrinSleep = allSleepHr.filter {
                    isInSleep(sleepRanges, it.timestamp) && it.bpm > 0
                }
                // With fewer than 5 in-sleep samples, restingBpm is stored as 0.
                val restingBpm = if (sleepHrinSleep.size >= 5) {
                    // 取睡眠中第10%~20%分位的心率均值作为静息心率
                    val sorted = sleepHrinSleep.map { it.bpm }.sorted()
                    // Worked numbers: with 10 in-sleep samples, minWindow is 1 and maxWindow is 2,
                    // so only the second-lowest bpm is used. With 5 samples the window is index 0
                    // alone. maxWindow is always at least minWindow + 1.
                    val minWindow = (sorted.size * 0.1).toInt().coerceAtLeast(0)
                    val maxWindow = (sorted.size * 0.2).toInt().coerceAtLeast(minWindow + 1)
                    val windowBpms = sorted.subList(minWindow, maxWindow.coerceAtMost(sorted.size))
                    if (windowBpms.isNotEmpty()) windowBpms.average().toInt()
                    else sorted.take((sorted.size * 0.15).toInt().coerceAtLeast(3)).average().toInt()
                } else 0

                val now = System.currentTimeMillis()
                // The id is built from the user, device, date and "heart_rate", so recomputing a
                // day replaces its row.
                db.heartRateDailySummaryDao().upsert(HeartRateDailySummaryEntity(
                    id = LocalIdGenerator.buildDailySummaryId(userId, deviceId, dateKey, "heart_rate"),
                    userId = userId, deviceId = deviceId, dateKey = dateKey,
                    latestBpm = latestBpm, averageBpm = avgBpm.toInt(),
                    maxBpm = maxBpm, minBpm = minBpm,
                    nonSleepingAverageBpm = nonSleepingAvgBpm,
                    restingBpm = restingBpm,
                    totalSamples = totalSamples,
                    alertCount = 0,
                    lastSyncedAt = now, updatedAt = now,
                ))

                AppLogger.d("HeartRateDailySummary", "date=$dateKey: latest=$latestBpm, avg=${avgBpm.toInt()}, max=$maxBpm, min=$minBpm, awakeAvg=$nonSleepingAvgBpm, resting=$restingBpm, count=$totalSamples, awakeRecords=${nonSleepingBpm.size}, sleepHRRecords=${sleepHrinSleep.size}")
            }
        }
    }

    private fun isInSleep(ranges: List<Pair<Long, Long>>, timestamp: Long): Boolean {
        // A range includes its start and excludes its end, so a sample exactly at a stage's end
        // time is not counted as asleep.
        return ranges.any { timestamp >= it.first && timestamp < it.second }
    }

}
