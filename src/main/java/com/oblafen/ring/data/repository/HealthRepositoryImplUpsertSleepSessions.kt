/*
 * Saves sleep sessions and their stages in one transaction, then queues sync tasks and refreshes
 * the sleep and heart-rate daily summaries for the touched dates.
 */
package com.oblafen.ring.data.repository

import androidx.room.withTransaction
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity

internal suspend fun HealthRepositoryImpl.upsertSleepSessionsBody(
    sessions: List<SleepSessionEntity>,
    stages: List<SleepStageEntity>,
): Int {
    if (sessions.isEmpty()) return 0
    // The first session's user and device ids are used for every session's stage deletion and
    // summary update.
    val userId = sessions.first().userId
    val deviceId = sessions.first().deviceId
    db.withTransaction {
        db.sleepSessionDao().upsertAll(sessions)
        // Old stages are cleared before the new ones are inserted, so stages missing from the new
        // list do not linger.
        sessions.forEach { session ->
            db.sleepStageDao().deleteBySession(userId, deviceId, session.localId)
        }
        if (stages.isNotEmpty()) {
            db.sleepStageDao().upsertAll(stages)
        }
    }
    createSyncTasks(sessions.map { it.localId }, "sleep")
    // 同步更新 daily summary
    sessions
        .map { session ->
            session.sleepDate.ifBlank { SleepSessionEntity.calcSleepDate(session.endTime) }
        }
        .distinct()
        .forEach { updateSleepDailySummaryByDate(userId, deviceId, it) }
    // 同步更新心率每日汇总（睡眠期间心率统计）
    updateHeartRateDailySummaryForSleepSessions(sessions, stages)
    return sessions.size
}
