/*
 * Declares the store of health readings from a device: batch upserts per metric type, sleep
 * upserts that take sessions with stages, streams over time or date ranges, and one-shot
 * summaries. Raw readings and steps are queried by Long startTime and endTime bounds, while daily
 * summaries and sleep sessions are queried by String start and end dates. Every observe and get
 * method takes a userId and deviceId, whereas the record upserts take only the entity list.
 */
package com.oblafen.ring.domain.repository

import com.oblafen.ring.data.local.entity.ActivityRecordEntity
import com.oblafen.ring.data.local.entity.BloodLipidEntity
import com.oblafen.ring.data.local.entity.BloodOxygenDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.data.local.entity.BloodPressureDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodPressureEntity
import com.oblafen.ring.data.local.entity.BloodSugarDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodSugarEntity
import com.oblafen.ring.data.local.entity.HeartRateDailySummaryEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.local.entity.HrvDailySummaryEntity
import com.oblafen.ring.data.local.entity.HrvEntity
import com.oblafen.ring.data.local.entity.PressureDailySummaryEntity
import com.oblafen.ring.data.local.entity.PressureEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity
import com.oblafen.ring.data.local.entity.TemperatureDailySummaryEntity
import com.oblafen.ring.data.local.entity.TemperatureEntity
import com.oblafen.ring.data.local.entity.UricAcidEntity
import com.oblafen.ring.domain.model.health.SleepScoreResult

import kotlinx.coroutines.flow.Flow

interface HealthRepository {
    /**
     * The upserts from here through upsertBloodSugar share one shape: a list of entities of a
     * single metric type in, an Int out.
     */
    suspend fun upsertSteps(records: List<ActivityRecordEntity>): Int
    suspend fun upsertHeartRates(records: List<HeartRateEntity>): Int
    suspend fun upsertBloodOxygen(records: List<BloodOxygenEntity>): Int
    suspend fun upsertPressure(records: List<PressureEntity>): Int
    suspend fun upsertHrv(records: List<HrvEntity>): Int
    suspend fun upsertTemperature(records: List<TemperatureEntity>): Int
    suspend fun upsertUricAcids(records: List<UricAcidEntity>): Int
    suspend fun upsertBloodPressure(records: List<BloodPressureEntity>): Int
    suspend fun upsertBloodLipids(records: List<BloodLipidEntity>): Int
    suspend fun upsertBloodSugar(records: List<BloodSugarEntity>): Int
    /**
     * Takes no arguments at all, so nothing in the signature limits which user, device or dates
     * are rebuilt.
     */
    suspend fun rebuildBloodSugarDailySummaries(): Int
    /**
     * Takes sessions and stages in one call as two separate lists rather than one nested
     * structure.
     */
    suspend fun upsertSleepSessions(
        sessions: List<SleepSessionEntity>,
        stages: List<SleepStageEntity>
    ): Int

    /**
     * The stages parameter is typed List<*>, so the compiler does not check its element type for
     * this single-session form.
     */
    suspend fun upsertSleepSession(
        session: SleepSessionEntity,
        stages: List<*>
    ): Int

    /**
     * Receives plain totals rather than entity records, keyed by user and device, with receivedAt
     * marking when they arrived.
     */
    suspend fun upsertRealtimeActivitySummary(
        userId: Long,
        deviceId: String,
        steps: Int,
        distanceMeters: Int,
        caloriesKcal: Int,
        receivedAt: Long
    )

    fun observeTodaySleepSummary(userId: Long, deviceId: String): Flow<SleepSummary?>

    /**
     * The raw-reading streams from here through observeBloodSugar take Long startTime and endTime
     * bounds and emit a non-null list on each update, so an empty range shows up as an empty list.
     */
    fun observeHeartRate(
        userId: Long,
        deviceId: String,
        startTime: Long,
        endTime: Long
    ): Flow<List<HeartRateEntity>>

    fun observeBloodOxygen(
        userId: Long,
        deviceId: String,
        startTime: Long,
        endTime: Long
    ): Flow<List<BloodOxygenEntity>>

    fun observePressure(
        userId: Long,
        deviceId: String,
        startTime: Long,
        endTime: Long
    ): Flow<List<PressureEntity>>

    fun observeHrv(
        userId: Long,
        deviceId: String,
        startTime: Long,
        endTime: Long
    ): Flow<List<HrvEntity>>

    fun observeTemperature(
        userId: Long,
        deviceId: String,
        startTime: Long,
        endTime: Long
    ): Flow<List<TemperatureEntity>>

    fun observeUricAcids(
        userId: Long,
        deviceId: String,
        startTime: Long,
        endTime: Long
    ): Flow<List<UricAcidEntity>>

    fun observeBloodPressure(
        userId: Long,
        deviceId: String,
        startTime: Long,
        endTime: Long
    ): Flow<List<BloodPressureEntity>>

    fun observeBloodLipids(
        userId: Long,
        deviceId: String,
        startTime: Long,
        endTime: Long
    ): Flow<List<BloodLipidEntity>>

    fun observeBloodSugar(
        userId: Long,
        deviceId: String,
        startTime: Long,
        endTime: Long
    ): Flow<List<BloodSugarEntity>>

    /**
     * The daily-summary streams from here through observeHeartRateDailySummary take String
     * startDate and endDate instead of timestamps.
     */
    fun observeBloodOxygenDailySummary(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Flow<List<BloodOxygenDailySummaryEntity>>

    fun observePressureDailySummary(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Flow<List<PressureDailySummaryEntity>>

    fun observeHrvDailySummary(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Flow<List<HrvDailySummaryEntity>>

    fun observeTemperatureDailySummary(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Flow<List<TemperatureDailySummaryEntity>>

    fun observeBloodSugarDailySummary(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Flow<List<BloodSugarDailySummaryEntity>>

    fun observeBloodPressureDailySummary(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Flow<List<BloodPressureDailySummaryEntity>>

    fun observeHeartRateDailySummary(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Flow<List<HeartRateDailySummaryEntity>>

    /**
     * Steps use the same Long time bounds as the raw-reading streams, not the String dates of the
     * summaries.
     */
    fun observeSteps(
        userId: Long,
        deviceId: String,
        startTime: Long,
        endTime: Long
    ): Flow<List<ActivityRecordEntity>>

    fun observeTodayStepSummary(userId: Long, deviceId: String): Flow<StepSummary?>

    /**
     * Sleep sessions are selected by String dates, like the daily summaries.
     */
    fun observeSleep(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Flow<List<SleepSessionEntity>>

    /**
     * Selects stages by session local ids rather than by date; observeSleepStagesByDate below is
     * the date-range form.
     */
    fun observeSleepStages(
        userId: Long,
        deviceId: String,
        sessionLocalIds: List<String>
    ): Flow<List<SleepStageEntity>>

    fun observeSleepStagesByDate(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Flow<List<SleepStageEntity>>

    /**
     * Single-day convenience with a default body that passes dateKey as both startDate and
     * endDate, so a call with dateKey k becomes the range k to k on the overload below.
     */
    fun observeSleepScore(
        userId: Long,
        deviceId: String,
        dateKey: String
    ): Flow<SleepScoreResult?> = observeSleepScore(
        userId = userId,
        deviceId = deviceId,
        startDate = dateKey,
        endDate = dateKey
    )

    /**
     * Emits a single nullable result for the whole range on each update, not one score per day.
     */
    fun observeSleepScore(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Flow<SleepScoreResult?>

    /**
     * One-shot reads matching the today streams above, plus heart-rate reads by time range or by a
     * count limit.
     */
    suspend fun getTodaySleepSummary(userId: Long, deviceId: String): SleepSummary?
    suspend fun getTodayStepSummary(userId: Long, deviceId: String): StepSummary?
    suspend fun getTodayHeartRateSummaryFromDb(userId: Long, deviceId: String): HeartRateSummary?
    suspend fun getHeartRateSummary(
        userId: Long,
        deviceId: String,
        startTime: Long,
        endTime: Long
    ): HeartRateSummary?

    suspend fun getRecentHeartRate(
        userId: Long,
        deviceId: String,
        limit: Int
    ): List<HeartRateEntity>
}
