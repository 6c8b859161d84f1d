/*
 * Turns database observations into per-day sleep and activity flows for one user and device. The
 * sleep detail flow joins that date's sessions and stages into a summary with summed stage minutes
 * and a score. The sleep summary flow is built from the detail flow. The activity flow queries a
 * range from the requested day to the next day and keeps only the row whose key equals the
 * requested day. The mapping runs on the injected ioContext through flowOn.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.domain.model.health.SleepScoreCalculator
import com.oblafen.ring.domain.repository.ActivityOverview
import com.oblafen.ring.domain.repository.HealthOverviewRepository
import com.oblafen.ring.domain.repository.SleepDayDetail
import com.oblafen.ring.domain.repository.SleepDaySummary
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

class HealthOverviewRepositoryImpl(
    private val db: AppDatabase,
    private val ioContext: CoroutineContext
) : HealthOverviewRepository {
    /**
     * Sleep summaries come from the detail flow, so both views use the same figures, and this
     * emits null whenever the detail is null.
     */
    override fun observeSleepDaySummary(userId: Long, deviceId: String, sleepDate: DateKey): Flow<SleepDaySummary?> {
        return observeSleepDayDetail(userId, deviceId, sleepDate)
            .map { detail -> detail?.summary }
            .flowOn(ioContext)
    }

    /**
     * Both queries get the same date as start and end. combine emits only after each source has
     * produced a value, then again whenever either one emits.
     */
    override fun observeSleepDayDetail(userId: Long, deviceId: String, sleepDate: DateKey): Flow<SleepDayDetail?> {
        return combine(
            db.sleepSessionDao().observeByDateRange(userId, deviceId, sleepDate.value, sleepDate.value),
            db.sleepStageDao().observeByDateRange(userId, deviceId, sleepDate.value, sleepDate.value)
        ) { sessions, stages ->
            // No sessions recorded for the day means there is nothing to summarize
            if (sessions.isEmpty()) {
                null
            } else {
                // The calculator may return null, and then the summary's score is null too.
                val score = SleepScoreCalculator.calculate(sessions, stages)
                // Minutes are summed over every session of the day, so sessions of 300 and 120
                // total minutes give 420.
                SleepDayDetail(
                    summary = SleepDaySummary(
                        sleepDate = sleepDate,
                        totalMinutes = sessions.sumOf { it.totalMinutes },
                        deepMinutes = sessions.sumOf { it.deepMinutes },
                        lightMinutes = sessions.sumOf { it.lightMinutes },
                        remMinutes = sessions.sumOf { it.remMinutes },
                        awakeMinutes = sessions.sumOf { it.awakeMinutes },
                        score = score?.score
                    ),
                    sessions = sessions,
                    stages = stages
                )
            }
        }.flowOn(ioContext)
    }

    override fun observeActivityOverview(userId: Long, deviceId: String, dateKey: DateKey): Flow<ActivityOverview?> {
        // The range ends at the next day, but only the row matching dateKey is used. If no row
        // matches, the flow emits null.
        val nextDateKey = dateKey.plusDays(1)
        return db.activityDailySummaryDao()
            .observeRange(userId, deviceId, dateKey.value, nextDateKey.value)
            .map { summaries ->
                summaries.firstOrNull { it.dateKey == dateKey.value }?.let { summary ->
                    ActivityOverview(
                        dateKey = dateKey,
                        steps = summary.totalSteps,
                        distanceMeters = summary.totalDistance,
                        caloriesKcal = summary.totalCalories,
                        updatedAt = summary.updatedAt
                    )
                }
            }
            .flowOn(ioContext)
    }
}
