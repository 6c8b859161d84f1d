package com.oblafen.ring.data.repository

import androidx.room.withTransaction
import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.SleepDailySummaryEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.domain.repository.HealthRepository

// This file holds part of the HealthRepositoryImpl class: the code that rebuilds sleep daily
// summaries, normalizes sleep dates by end time, and refreshes heart rate summaries for sleep.
// Members used here that are declared in other parts of the class:
//   private fun formatDateKey(timestamp: Long): String
//   private fun getDayRange(dateKey: String): Pair<Long, Long>
//   internal suspend fun updateHeartRateDailySummaryForSleepSessions(sessions: List<SleepSessionEntity>, stages: List<SleepStageEntity>)
class HealthRepositoryImpl(
    private val db: AppDatabase
) : HealthRepository {

    internal suspend fun updateSleepDailySummaryByDate(
        userId: Long,
        deviceId: String,
        dateKey: String
    ) {
        // Runs first so the sums below, which select by sleepDate, also count sessions that end on
        // dateKey but were stored under another date.
        normalizeSleepDateByEndTime(userId = userId, deviceId = deviceId, dateKey = dateKey)
        // A sum over no rows gives null, which is stored as 0.
        val total = db.sleepSessionDao().getTotalSleepMinutesBySleepDate(userId, deviceId, dateKey) ?: 0
        val deep = db.sleepSessionDao().getTotalDeepMinutesBySleepDate(userId, deviceId, dateKey) ?: 0
        val light = db.sleepSessionDao().getTotalLightMinutesBySleepDate(userId, deviceId, dateKey) ?: 0
        val rem = db.sleepSessionDao().getTotalRemMinutesBySleepDate(userId, deviceId, dateKey) ?: 0
        val awake = db.sleepSessionDao().getTotalAwakeMinutesBySleepDate(userId, deviceId, dateKey) ?: 0
        val count = db.sleepSessionDao().countBySleepDate(userId, deviceId, dateKey)
        val now = System.currentTimeMillis()
        val entity = SleepDailySummaryEntity(
            summaryId = LocalIdGenerator.buildDailySummaryId(userId, deviceId, dateKey, "sleep"),
            userId = userId,
            deviceId = deviceId,
            date = dateKey,
            totalSleepMinutes = total,
            deepMinutes = deep,
            lightMinutes = light,
            remMinutes = rem,
            awakeMinutes = awake,
            sleepCount = count,
            0,
            createdAt = now,
            updatedAt = now
        )
        db.sleepDailySummaryDao().upsert(entity)
    }

    /**
     * 以 endTime 为唯一真值修复 sleepDate。
     */
    private suspend fun normalizeSleepDateByEndTime(
        userId: Long,
        deviceId: String,
        dateKey: String
    ) {
        val (start, end) = getDayRange(dateKey)
        val sessionsByEndDate = db.sleepSessionDao().getByEndTimeRange(userId, deviceId, start, end)
        // A blank sleepDate is judged by the date derived from endTime, so such a row is rewritten
        // only when that date differs from dateKey.
        val wronglyTagged = sessionsByEndDate.filter { (it.sleepDate.ifBlank { SleepSessionEntity.calcSleepDate(it.endTime) }) != dateKey }
        if (wronglyTagged.isEmpty()) return

        val now = System.currentTimeMillis()
        val sessionIds = wronglyTagged.map { it.localId }
        // Updating the date and marking the rows dirty share one transaction, so neither change is
        // kept without the other.
        db.withTransaction {
            // Sessions ending within this day belong to dateKey
            db.sleepSessionDao().updateSleepDateBatch(userId, deviceId, sessionIds, dateKey, now)
            db.sleepSessionDao().markDirtyBatch(userId, deviceId, sessionIds, now)
        }

        AppLogger.i(
            "HealthRepository",
            "sleepDate normalized by endTime: date=$dateKey, sessions=${sessionIds.size}, device=${AppLogger.maskMac(deviceId)}"
        )
    }

    internal suspend fun updateHeartRateDailySummaryForSleep(
        userId: Long,
        deviceId: String,
        sleepStartTime: Long
    ) {
        // The day is taken from the sleep start time, while sleep summaries use the end time.
        val dateKey = formatDateKey(sleepStartTime)
        val (start, end) = getDayRange(dateKey)
        // 12 h = 43,200,000 ms. The range is widened by this on each side, so sessions that cross
        // midnight into or out of the day are still fetched.
        val sleepSessionRange = 12 * 60 * 60_000L
        val sleepSessions = db.sleepSessionDao().getRange(
            userId = userId,
            deviceId = deviceId,
            from = start - sleepSessionRange,
            to = end + sleepSessionRange
        )
        // With no sessions, the stage query is skipped.
        val sleepStages = if (sleepSessions.isEmpty()) {
            emptyList()
        } else {
            db.sleepStageDao().getBySessions(
                userId = userId,
                deviceId = deviceId,
                sessionIds = sleepSessions.map { it.localId }
            )
        }
        updateHeartRateDailySummaryForSleepSessions(sleepSessions, sleepStages)
    }

}
