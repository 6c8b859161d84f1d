package com.oblafen.ring.data.repository

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity
import com.oblafen.ring.domain.repository.HealthRepository

class HealthRepositoryImpl(
    private val db: AppDatabase
) : HealthRepository {

    // Updates the daily heart rate summaries for the days covered by the given sleep sessions.
    private suspend fun updateHeartRateDailySummaryForSleepSessions(
        sessions: List<SleepSessionEntity>,
        stages: List<SleepStageEntity>
    ) {
        if (sessions.isEmpty()) {
            return
        }

        // Assumes every session in the list belongs to the same user and device as the first one.
        val userId = sessions.first().userId
        val deviceId = sessions.first().deviceId
        // A session that crosses midnight affects both the day it starts and the day it ends;
        // distinct keeps each day from being recalculated twice.
        val affectedDateKeys = sessions
            .flatMap { session ->
                listOf(
                    formatDateKey(session.startTime),
                    formatDateKey(session.endTime)
                )
            }
            .distinct()

        affectedDateKeys.forEach { dateKey ->
            val (dayStartMillis, dayEndMillis) = getDayRange(dateKey)
            val heartRateCount = db.heartRateDao().countRange(
                userId,
                deviceId,
                dayStartMillis,
                dayEndMillis
            )
            if (heartRateCount == 0) {
                AppLogger.d("HeartRateDailySummary", "sleep saved but no HR data for date=$dateKey, skip HR summary update")
                // Skips only this day; the remaining dates are still processed.
                return@forEach
            }

            // Keeps sessions that overlap this day at all, so one crossing midnight counts for
            // both days.
            val sessionsForDate = sessions.filter { session ->
                session.startTime < dayEndMillis && session.endTime > dayStartMillis
            }
            val sessionIds = sessionsForDate.map { it.localId }.toSet()
            calculateHeartRateDailySummary(
                userId = userId,
                deviceId = deviceId,
                dateKey = dateKey,
                sessions = sessionsForDate,
                stages = stages.filter { it.sessionLocalId in sessionIds }
            )
        }
    }

}
