package com.oblafen.ring.data.repository

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.BloodSugarDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodSugarEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.local.entity.PressureDailySummaryEntity
import com.oblafen.ring.data.local.entity.PressureEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.domain.repository.HealthRepository
import com.oblafen.ring.domain.repository.SleepSummary
import com.oblafen.ring.domain.repository.StepSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class HealthRepositoryImpl(
    private val db: AppDatabase,
    private val dispatcherProvider: DispatcherProvider
) : HealthRepository {
    override suspend fun rebuildBloodSugarDailySummaries(): Int = withContext(dispatcherProvider.io) {
        // Reads every stored blood sugar record before grouping.
        val allRecords = db.bloodSugarDao().getAll()
        // One summary per user, device and calendar day.
        val grouped = allRecords.groupBy { entity ->
            Triple(entity.userId, entity.deviceId, formatDateKey(entity.timestamp))
        }
        // Keys whose rebuild returns null are dropped, so the count can be lower than the number
        // of groups.
        val summaries = grouped.keys.mapNotNull { key ->
            rebuildBloodSugarDailySummary(
                userId = key.first,
                deviceId = key.second,
                dateKey = key.third
            )
        }
        AppLogger.i(
            "BloodSugarSummary",
            "rebuild daily summaries: records=${allRecords.size}, summaries=${summaries.size}"
        )
        // Returns the number of summaries rebuilt, not the number of records read.
        summaries.size
    }

    override fun observeBloodSugar(
        userId: Long,
        deviceId: String,
        startTime: Long,
        endTime: Long
    ): Flow<List<BloodSugarEntity>> =
        db.bloodSugarDao().observeRange(userId, deviceId, startTime, endTime).flowOn(dispatcherProvider.io)

    override fun observeBloodSugarDailySummary(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Flow<List<BloodSugarDailySummaryEntity>> =
        db.bloodSugarDailySummaryDao().observeRange(userId, deviceId, startDate, endDate)
            .flowOn(dispatcherProvider.io)

    override fun observePressure(
        userId: Long,
        deviceId: String,
        startTime: Long,
        endTime: Long
    ): Flow<List<PressureEntity>> =
        db.pressureDao().observeRange(userId, deviceId, startTime, endTime).flowOn(dispatcherProvider.io)

    override fun observePressureDailySummary(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Flow<List<PressureDailySummaryEntity>> =
        db.pressureDailySummaryDao().observeRange(userId, deviceId, startDate, endDate)
            .flowOn(dispatcherProvider.io)

    override suspend fun getTodayStepSummary(userId: Long, deviceId: String): StepSummary? =
        withContext(dispatcherProvider.io) {
            val today = formatDateKey(System.currentTimeMillis())
            val summary = db.activityDailySummaryDao().getSummary(userId, deviceId, today)
            // No stored summary for today gives null.
            summary?.let {
                StepSummary(
                    totalSteps = it.totalSteps,
                    totalDistance = it.totalDistance,
                    totalCalories = it.totalCalories,
                    updatedAt = it.updatedAt
                )
            }
        }

    override suspend fun getTodaySleepSummary(userId: Long, deviceId: String): SleepSummary? =
        withContext(dispatcherProvider.io) {
            val today = formatDateKey(System.currentTimeMillis())
            val total = db.sleepSessionDao().getTotalSleepMinutesBySleepDate(userId, deviceId, today)
            val deep = db.sleepSessionDao().getTotalDeepMinutesBySleepDate(userId, deviceId, today)
            val light = db.sleepSessionDao().getTotalLightMinutesBySleepDate(userId, deviceId, today)
            val rem = db.sleepSessionDao().getTotalRemMinutesBySleepDate(userId, deviceId, today)

            // Null only when all four queries return null. Otherwise a missing total counts as 0,
            // so a day with only deep sleep still yields a summary.
            if (total == null && deep == null && light == null && rem == null) {
                null
            } else {
                SleepSummary(
                    totalMinutes = total ?: 0,
                    deepMinutes = deep ?: 0,
                    lightMinutes = light ?: 0,
                    remMinutes = rem ?: 0
                )
            }
        }

    override fun observeTodayStepSummary(userId: Long, deviceId: String): Flow<StepSummary?> {
        // The date key is fixed when the flow is built, so a flow collected past midnight keeps
        // reporting the day it was created on.
        val today = formatDateKey(System.currentTimeMillis())
        // The end key is derived from the last moment of today's range, so the query covers only
        // today's summary.
        val endDate = formatDateKey(getDayRange(today).second)
        return db.activityDailySummaryDao()
            .observeRange(userId, deviceId, today, endDate)
            .map { summaries ->
                summaries.firstOrNull()?.let {
                    StepSummary(
                        totalSteps = it.totalSteps,
                        totalDistance = it.totalDistance,
                        totalCalories = it.totalCalories,
                        updatedAt = it.updatedAt
                    )
                }
            }
            .flowOn(dispatcherProvider.io)
    }

    override fun observeTodaySleepSummary(userId: Long, deviceId: String): Flow<SleepSummary?> {
        val today = formatDateKey(System.currentTimeMillis())
        // Start and end are both today, so only sessions keyed to today are summed.
        return observeSleep(userId, deviceId, today, today)
            .map { sessions: List<SleepSessionEntity> ->
                if (sessions.isEmpty()) {
                    null
                } else {
                    // Minutes are summed across all of today's sessions, e.g. sessions of 300 and
                    // 90 total minutes give 390.
                    SleepSummary(
                        totalMinutes = sessions.sumOf { it.totalMinutes },
                        deepMinutes = sessions.sumOf { it.deepMinutes },
                        lightMinutes = sessions.sumOf { it.lightMinutes },
                        remMinutes = sessions.sumOf { it.remMinutes }
                    )
                }
            }
            .flowOn(dispatcherProvider.io)
    }

    override suspend fun getRecentHeartRate(userId: Long, deviceId: String, limit: Int): List<HeartRateEntity> =
        withContext(dispatcherProvider.io) {
            db.heartRateDao().getRecent(userId, deviceId, limit)
        }

}
