/*
 * Saves a sleep session and replaces its stages in one transaction. It then queues a sleep sync
 * task and refreshes the sleep and heart-rate daily summaries, always returning 1.
 */
package com.oblafen.ring.data.repository

import androidx.room.withTransaction
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity

internal suspend fun HealthRepositoryImpl.upsertSleepSessionBlock(
    stages: List<*>,
    session: SleepSessionEntity
): Int {
    // Elements that are not SleepStageEntity are skipped silently.
    val sleepStages = stages.filterIsInstance<SleepStageEntity>()
    db.withTransaction {
        db.sleepSessionDao().upsert(session)
        // Because old stages are deleted before the insert, an empty list leaves the session with
        // no stages.
        db.sleepStageDao().deleteBySession(
            session.userId,
            session.deviceId,
            session.localId
        )
        if (sleepStages.isNotEmpty()) {
            db.sleepStageDao().upsertAll(sleepStages)
        }
    }

    createSyncTasks(listOf(session.localId), "sleep")
    updateSleepDailySummary(session)
    updateHeartRateDailySummaryForSleep(
        session.userId,
        session.deviceId,
        session.startTime
    )
    return 1
}
