package com.oblafen.ring.data.repository

import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.BloodPressureDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodPressureEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.domain.repository.HealthRepository

class HealthRepositoryImpl(
    private val db: AppDatabase,
) : HealthRepository {

    // ==================== Blood pressure daily summary ====================

    /**
     * Rebuilds the daily blood pressure summary for every day touched by [records].
     *
     * Records are grouped by userId + deviceId + date key (yyyy-MM-dd); for each group the
     * day's aggregates are queried and written with bloodPressureDailySummaryDao().upsert().
     */
    private suspend fun updateBloodPressureDailySummary(records: List<BloodPressureEntity>) {
        // Several records on the same day for one user and device rebuild that day's summary only
        // once.
        val grouped = records.groupBy { entity ->
            Triple(entity.userId, entity.deviceId, formatDateKey(entity.timestamp))
        }

        // Only the group keys are used. The averages, extremes and count come from the rows
        // already stored for that day, not from the values in records, so the summary counts only
        // rows that are in the database.
        grouped.forEach { (key, _) ->
            val (userId, deviceId, dateKey) = key
            val (startOfDay, endOfDay) = getDayRange(dateKey)

            // An aggregate can come back null when the day has no stored rows; every metric then
            // falls back to zero and count is whatever countRange returns.
            val avgSys = db.bloodPressureDao().getAvgSystolic(userId, deviceId, startOfDay, endOfDay) ?: 0f
            val avgDia = db.bloodPressureDao().getAvgDiastolic(userId, deviceId, startOfDay, endOfDay) ?: 0f
            val maxSys = db.bloodPressureDao().getMaxSystolic(userId, deviceId, startOfDay, endOfDay) ?: 0
            val maxDia = db.bloodPressureDao().getMaxDiastolic(userId, deviceId, startOfDay, endOfDay) ?: 0
            val minSys = db.bloodPressureDao().getMinSystolic(userId, deviceId, startOfDay, endOfDay) ?: 0
            val minDia = db.bloodPressureDao().getMinDiastolic(userId, deviceId, startOfDay, endOfDay) ?: 0
            val count = db.bloodPressureDao().countRange(userId, deviceId, startOfDay, endOfDay)

            // createdAt and updatedAt get the same value on every rebuild.
            val now = System.currentTimeMillis()
            db.bloodPressureDailySummaryDao().upsert(
                BloodPressureDailySummaryEntity(
                    id = LocalIdGenerator.buildDailySummaryId(userId, deviceId, dateKey, "blood_pressure"),
                    userId = userId,
                    deviceId = deviceId,
                    date = dateKey,
                    avgSys = avgSys.toInt(),
                    maxSys = maxSys,
                    minSys = minSys,
                    avgDia = avgDia.toInt(),
                    maxDia = maxDia,
                    minDia = minDia,
                    count = count,
                    sourceVersion = 0,
                    createdAt = now,
                    updatedAt = now,
                )
            )
        }
    }

    /**
     * Rebuilds the sleep daily summary for the day the session belongs to.
     *
     * Uses the session's sleepDate, or calcSleepDate(endTime) when it is blank.
     */
    private suspend fun updateSleepDailySummary(session: SleepSessionEntity) {
        // Fall back to the date derived from endTime when no sleep date is stored
        val date = session.sleepDate.ifBlank { SleepSessionEntity.calcSleepDate(session.endTime) }
        updateSleepDailySummaryByDate(session.userId, session.deviceId, date)
    }
}
