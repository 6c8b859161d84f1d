/*
 * Fills a user's local health database with synthetic samples for one calendar day, for debug and
 * review builds. generate is the only entry point, and it runs in a fixed order: optionally clear
 * the day's rows, build and upsert sleep, then each measurement series, then activity and realtime
 * summaries, and finally optionally run daily analysis. Each series builder walks the same
 * timestamp grid from forEachSampleTime and shapes its values by local hour and sample index.
 * Every entity is stamped with the constructor's source and uploadStatus and the same `now`. A
 * source of "review_demo" switches timestamps, heart rates and activity over to
 * ReviewSamplePolicy.
 */
package com.oblafen.ring.ui.profile.debug

import androidx.room.withTransaction
import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.data.ble.model.CapabilityFunction
import com.oblafen.ring.data.health.analysis.DailyHealthAnalysisCoordinator
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.ActivityRecordEntity
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.data.local.entity.BloodPressureEntity
import com.oblafen.ring.data.local.entity.BloodSugarEntity
import com.oblafen.ring.data.local.entity.BloodSugarStatus
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.local.entity.HrvEntity
import com.oblafen.ring.data.local.entity.PressureEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity
import com.oblafen.ring.data.local.entity.TemperatureEntity
import com.oblafen.ring.data.review.ReviewSamplePolicy
import com.oblafen.ring.domain.repository.HealthRepository
import com.oblafen.ring.domain.user.UserAccount
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

/**
 * Holds no mutable state between calls, so each generate call depends only on its arguments, the
 * clock and the database contents. zoneId decides where every day boundary and local hour falls,
 * and nowProvider is the only clock it reads.
 */
class DebugHealthMockDataGenerator(
    private val db: AppDatabase,
    private val healthRepository: HealthRepository,
    private val dailyHealthAnalysisCoordinator: DailyHealthAnalysisCoordinator,
    private val zoneId: ZoneId,
    private val source: String = DEFAULT_SOURCE,
    private val uploadStatus: Int = 0,
    private val nowProvider: () -> Long = System::currentTimeMillis
) {
    /**
     * Returns counts that cover only the target day, plus whatever the analysis step reports.
     * Measurement series are written only when autoMeasureEnabled is true and their capability is
     * allowed, while steps depend only on the capability. Each upsert runs even when its list is
     * empty.
     */
    suspend fun generate(
        user: UserAccount,
        deviceId: String,
        targetDate: LocalDate,
        measureIntervalMinutes: Int,
        autoMeasureEnabled: Boolean,
        allowedCapabilities: Set<CapabilityFunction>? = null,
        generateSleep: Boolean = true,
        clearExistingData: Boolean = true,
        generateAnalysis: Boolean = true
    ): DebugHealthMockDataResult {
        // One reading of the clock is shared by every builder, so createdAt, updatedAt and the
        // "has this moment passed" checks agree within a call.
        val now = nowProvider()
        val today = Instant.ofEpochMilli(now).atZone(zoneId).toLocalDate()
        // Future dates are rejected with IllegalArgumentException before anything is deleted or
        // written.
        require(!targetDate.isAfter(today)) { "只能生成今天及过去日期的数据" }
        // For today, samples stop at the current instant. For a past day they stop at the day's
        // last millisecond, for example 23:59:59.999 local time.
        val sampleUpperBound = if (targetDate == today) now else startOfDay(targetDate.plusDays(1)) - 1L
        val targetDateText = targetDate.format(DATE_FORMATTER)
        // For a past target date, the night attached to it is the one starting just after its
        // midnight, so sleep is keyed to the following date. For today, the only night that can
        // exist is the one already under way.
        val sleepDate = if (targetDate == today) targetDate else targetDate.plusDays(1)
        val sleepDateText = sleepDate.format(DATE_FORMATTER)
        // When the target is yesterday, sleepDate is today, so the sleep window is cut at now and
        // can end before the planned wake time.
        val sleepWindowUpperBound = if (sleepDate == today) now else startOfDay(sleepDate.plusDays(1)) - 1L
        // Clamps the interval to between one minute and one day, so 0 becomes 1 and 2000 becomes
        // 1440. The loop in forEachSampleTime therefore always advances.
        val intervalMinutes = measureIntervalMinutes.coerceIn(1, 24 * 60)

        // Clearing runs before any upsert. If it ran after, it would delete the rows this call is
        // about to write.
        if (clearExistingData) {
            clearExisting(user.userId, deviceId, targetDate)
        }

        val sleep = if (generateSleep && isEnabled(allowedCapabilities, CapabilityFunction.SLEEP)) {
            buildSleep(
                userId = user.userId,
                deviceId = deviceId,
                sleepDate = sleepDate,
                now = now,
                endLimitMillis = sleepWindowUpperBound
            )
        } else {
            null
        }
        // The session and its stages go in together in one upsert call.
        if (sleep != null) {
            healthRepository.upsertSleepSessions(listOf(sleep.session), sleep.stages)
        }

        val heartRates = if (
            autoMeasureEnabled &&
            isEnabled(allowedCapabilities, CapabilityFunction.HEART_RATE)
        ) {
            buildHeartRates(user.userId, deviceId, targetDate, now, intervalMinutes, sampleUpperBound)
        } else {
            emptyList()
        }
        healthRepository.upsertHeartRates(heartRates)

        val bloodOxygens = if (
            autoMeasureEnabled &&
            isEnabled(allowedCapabilities, CapabilityFunction.BLOOD_OXYGEN)
        ) {
            buildBloodOxygen(user.userId, deviceId, targetDate, now, intervalMinutes, sampleUpperBound)
        } else {
            emptyList()
        }
        healthRepository.upsertBloodOxygen(bloodOxygens)

        val bloodPressures = if (
            autoMeasureEnabled &&
            isEnabled(allowedCapabilities, CapabilityFunction.BLOOD_PRESSURE)
        ) {
            buildBloodPressures(user.userId, deviceId, targetDate, now, intervalMinutes, sampleUpperBound)
        } else {
            emptyList()
        }
        healthRepository.upsertBloodPressure(bloodPressures)

        val temperatures = if (
            autoMeasureEnabled &&
            isEnabled(allowedCapabilities, CapabilityFunction.TEMPERATURE)
        ) {
            buildTemperatures(user.userId, deviceId, targetDate, now, intervalMinutes, sampleUpperBound)
        } else {
            emptyList()
        }
        healthRepository.upsertTemperature(temperatures)

        val bloodSugars = if (
            autoMeasureEnabled &&
            isEnabled(allowedCapabilities, CapabilityFunction.BLOOD_GLUCOSE)
        ) {
            buildBloodSugars(user.userId, deviceId, targetDate, now, intervalMinutes, sampleUpperBound)
        } else {
            emptyList()
        }
        healthRepository.upsertBloodSugar(bloodSugars)

        val hrvs = if (
            autoMeasureEnabled &&
            isEnabled(allowedCapabilities, CapabilityFunction.HRV)
        ) {
            buildHrvs(user.userId, deviceId, targetDate, now, intervalMinutes, sampleUpperBound)
        } else {
            emptyList()
        }
        healthRepository.upsertHrv(hrvs)

        val pressures = if (
            autoMeasureEnabled &&
            isEnabled(allowedCapabilities, CapabilityFunction.PRESSURE)
        ) {
            buildPressures(user.userId, deviceId, targetDate, now, intervalMinutes, sampleUpperBound)
        } else {
            emptyList()
        }
        healthRepository.upsertPressure(pressures)

        // Steps ignore autoMeasureEnabled. A disallowed capability still writes a realtime
        // summary, with all totals at zero.
        val activity = if (isEnabled(allowedCapabilities, CapabilityFunction.STEPS)) {
            buildActivity(user.userId, deviceId, targetDate, now, sampleUpperBound)
        } else {
            MockActivity(emptyList(), 0, 0, 0)
        }
        healthRepository.upsertSteps(activity.records)
        // For a past day, the summary is stamped at 23:50 of that day, so it stays inside the
        // day's bounds.
        val realtimeUpdateTime = if (targetDate == today) now else at(targetDate, LocalTime.of(23, 50))
        healthRepository.upsertRealtimeActivitySummary(
            userId = user.userId,
            deviceId = deviceId,
            steps = activity.totalSteps,
            distanceMeters = activity.totalDistanceMeters,
            caloriesKcal = activity.totalCaloriesKcal,
            receivedAt = realtimeUpdateTime
        )
        // Once 00:10 of the following day has passed, a zeroed summary is written with that
        // timestamp as well. Today never gets one, because its next 00:10 is still in the future.
        val nextMorning = at(targetDate.plusDays(1), LocalTime.of(0, 10))
        if (targetDate.isBefore(today) && nextMorning <= now) {
            healthRepository.upsertRealtimeActivitySummary(
                userId = user.userId,
                deviceId = deviceId,
                steps = 0,
                distanceMeters = 0,
                caloriesKcal = 0,
                receivedAt = nextMorning
            )
        }

        // Analysis runs only for days that are already over, and force = true makes it recompute
        // even if a result already exists.
        val analysis = if (generateAnalysis && targetDate.isBefore(today)) {
            dailyHealthAnalysisCoordinator.analyzeDateIfNeeded(
                user = user,
                deviceId = deviceId,
                targetDate = targetDate,
                nowMillis = now,
                force = true
            )
        } else {
            // A null here makes the result report every metric as skipped under the single key
            // "all".
            null
        }

        // The heart rate, blood oxygen and temperature builders also append a sample at 00:10 the
        // next day. Filtering with this boundary keeps that extra sample out of the reported
        // counts.
        val nextDayStart = startOfDay(targetDate.plusDays(1))
        return DebugHealthMockDataResult(
            targetDateKey = targetDateText,
            sleepDateKey = sleepDateText,
            sleepSessionCount = if (sleep != null) 1 else 0,
            heartRateCount = heartRates.count { it.timestamp < nextDayStart },
            bloodOxygenCount = bloodOxygens.count { it.timestamp < nextDayStart },
            bloodPressureCount = bloodPressures.count { it.timestamp < nextDayStart },
            temperatureCount = temperatures.count { it.timestamp < nextDayStart },
            bloodSugarCount = bloodSugars.size,
            hrvCount = hrvs.size,
            pressureCount = pressures.size,
            activityRecordCount = activity.records.size,
            measureIntervalMinutes = intervalMinutes,
            autoMeasureEnabled = autoMeasureEnabled,
            aiUpdatedMetrics = analysis?.updatedMetrics.orEmpty(),
            aiSkippedMetrics = analysis?.skippedMetrics ?: mapOf("all" to "today_data_no_ai")
        )
    }

    /**
     * A null set means no restriction, so every capability passes. An empty set blocks every
     * capability.
     */
    private fun isEnabled(
        allowedCapabilities: Set<CapabilityFunction>?,
        capability: CapabilityFunction
    ): Boolean = allowedCapabilities?.contains(capability) ?: true

    /**
     * Deletes two calendar days of rows: the target day and the following day, which holds the
     * attached night and the 00:10 samples. Raw samples are deleted by epoch-millisecond bounds,
     * and sleep rows and summaries by date-key bounds.
     */
    private suspend fun clearExisting(userId: Long, deviceId: String, targetDate: LocalDate) {
        val start = startOfDay(targetDate)
        // Using two days means the next-morning samples and the zeroed summary from an earlier run
        // are removed along with the day itself.
        val endExclusive = startOfDay(targetDate.plusDays(2))
        val targetDateText = targetDate.format(DATE_FORMATTER)
        val sleepStartDateText = targetDate.plusDays(1).format(DATE_FORMATTER)
        val sleepEndDateText = targetDate.plusDays(2).format(DATE_FORMATTER)
        // The daily analysis DAO takes the user id as text, unlike the other DAOs.
        val userIdText = userId.toString()
        // Every delete shares one Room transaction, so a failure part-way rolls back all of them
        // and leaves the earlier rows in place.
        db.withTransaction {
            db.sleepStageDao().deleteByDateRange(userId, deviceId, targetDateText, sleepStartDateText)
            db.sleepSessionDao().deleteByDateRange(userId, deviceId, targetDateText, sleepStartDateText)
            db.sleepDailySummaryDao().deleteRange(userId, deviceId, targetDateText, sleepEndDateText)

            db.heartRateDao().deleteRange(userId, deviceId, start, endExclusive)
            db.heartRateDailySummaryDao().deleteRange(userId, deviceId, targetDateText, sleepEndDateText)
            db.bloodOxygenDao().deleteRange(userId, deviceId, start, endExclusive)
            db.bloodOxygenDailySummaryDao().deleteRange(userId, deviceId, targetDateText, sleepEndDateText)
            db.temperatureDao().deleteRange(userId, deviceId, start, endExclusive)
            db.temperatureDailySummaryDao().deleteRange(userId, deviceId, targetDateText, sleepEndDateText)
            db.bloodSugarDao().deleteRange(userId, deviceId, start, endExclusive)
            db.bloodSugarDailySummaryDao().deleteRange(userId, deviceId, targetDateText, sleepEndDateText)
            db.hrvDao().deleteRange(userId, deviceId, start, endExclusive)
            db.hrvDailySummaryDao().deleteRange(userId, deviceId, targetDateText, sleepEndDateText)
            db.pressureDao().deleteRange(userId, deviceId, start, endExclusive)
            db.pressureDailySummaryDao().deleteRange(userId, deviceId, targetDateText, sleepEndDateText)
            db.activityRecordDao().deleteRange(userId, deviceId, start, endExclusive)
            db.activityDailySummaryDao().deleteRange(userId, deviceId, targetDateText, sleepEndDateText)

            // Analysis rows are removed for both the target date and the following date, matching
            // the two days of samples cleared above.
            db.dailyAnalysisDao().deleteByUserDeviceAndDate(userIdText, deviceId, targetDateText)
            db.dailyAnalysisDao().deleteByUserDeviceAndDate(userIdText, deviceId, sleepStartDateText)
        }
    }

    /**
     * Builds one night that starts at 00:15 on sleepDate and follows a fixed stage plan. It
     * returns null when the cut-off leaves no time after the start.
     */
    private fun buildSleep(
        userId: Long,
        deviceId: String,
        sleepDate: LocalDate,
        now: Long,
        endLimitMillis: Long
    ): MockSleep? {
        val startTime = at(sleepDate, LocalTime.of(0, 15))
        // Stage types are 0 deep, 1 light, 2 REM and 3 awake, as the totals below read them. The
        // plan adds up to 460 minutes, so a full night ends at 07:55.
        val plannedStages = listOf(
            StageSpec(1, 65),
            StageSpec(0, 105),
            StageSpec(1, 125),
            StageSpec(2, 75),
            StageSpec(1, 70),
            StageSpec(3, 20)
        )
        val plannedEnd = startTime + plannedStages.sumOf { it.durationMinutes } * MINUTE_MS
        // Cuts the night off at the window limit. For example, with now at 03:00 on the same day,
        // the end becomes 03:00 instead of 07:55.
        val endTime = minOf(plannedEnd, endLimitMillis)
        // For example, when today's clock reads before 00:15, no sleep is generated.
        if (endTime <= startTime) return null

        val sleepDateText = sleepDate.format(DATE_FORMATTER)
        val sessionId = LocalIdGenerator.buildSleepSessionId(userId, deviceId, startTime, endTime, source)
        var cursor = startTime
        // Stages are laid back to back. Once cursor reaches endTime, the remaining stages are
        // dropped, and the stage that crosses the limit is shortened. With an 03:00 limit, light
        // runs 00:15–01:20, deep runs 01:20–03:00 (100 minutes), and the rest are dropped.
        val stages = plannedStages.mapNotNull { spec ->
            if (cursor >= endTime) return@mapNotNull null
            val stageStart = cursor
            val stageEnd = minOf(cursor + spec.durationMinutes * MINUTE_MS, endTime)
            // Integer division drops seconds. A stage cut to under one minute is skipped on the
            // next line, and cursor does not move past it.
            val duration = ((stageEnd - stageStart) / MINUTE_MS).toInt()
            if (duration <= 0) return@mapNotNull null
            cursor = stageEnd
            SleepStageEntity(
                localId = LocalIdGenerator.buildSleepStageId(sessionId, spec.stageType, stageStart, stageEnd),
                sessionLocalId = sessionId,
                userId = userId,
                deviceId = deviceId,
                stageType = spec.stageType,
                startTime = stageStart,
                endTime = stageEnd,
                durationMinutes = duration,
                sleepDate = sleepDateText
            )
        }
        // Session totals are summed from the stages actually kept, so a truncated night reports
        // the shortened minutes. Awake minutes are included in totalMinutes.
        val totalSleepMinutes = stages.sumOf { it.durationMinutes }
        val deepSleepMinutes = stages.filter { it.stageType == 0 }.sumOf { it.durationMinutes }
        val lightSleepMinutes = stages.filter { it.stageType == 1 }.sumOf { it.durationMinutes }
        val remMinutes = stages.filter { it.stageType == 2 }.sumOf { it.durationMinutes }
        val awakeMinutes = stages.filter { it.stageType == 3 }.sumOf { it.durationMinutes }
        val session = SleepSessionEntity(
            localId = sessionId,
            sdkRecordId = null,
            userId = userId,
            deviceId = deviceId,
            startTime = startTime,
            endTime = endTime,
            totalMinutes = totalSleepMinutes,
            deepMinutes = deepSleepMinutes,
            lightMinutes = lightSleepMinutes,
            remMinutes = remMinutes,
            awakeMinutes = awakeMinutes,
            source = source,
            uploadStatus = uploadStatus,
            createdAt = now,
            updatedAt = now,
            sleepDate = sleepDateText
        )
        return MockSleep(session, stages)
    }

    /**
     * Produces one sample per grid slot, with a base that depends on the hour plus a repeating
     * offset from -2 to +2. For example, index 7 at 16:00 gives 94 + 2 − 2 = 94.
     */
    private fun buildHeartRates(
        userId: Long,
        deviceId: String,
        date: LocalDate,
        now: Long,
        intervalMinutes: Int,
        sampleEndMillis: Long
    ): List<HeartRateEntity> {
        // The review path takes both timestamps and values from ReviewSamplePolicy. For past days
        // it covers the whole day, and it adds no 00:10 sample for the next morning.
        if (source == "review_demo") {
            val nextDayStart = startOfDay(date.plusDays(1))
            val end = if (date < Instant.ofEpochMilli(now).atZone(zoneId).toLocalDate()) nextDayStart else sampleEndMillis
            return ReviewSamplePolicy.heartRates(startOfDay(date), nextDayStart, end, intervalMinutes)
                .map { heartRate(userId, deviceId, it.timestamp, it.bpm, now) }
        }
        val values = mutableListOf<HeartRateEntity>()
        forEachSampleTime(date, intervalMinutes, sampleEndMillis) { timestamp, hour, index ->
            val base = when (hour) {
                in 0..5 -> 58
                in 6..8 -> 72
                in 9..11 -> 86
                in 12..14 -> 78
                in 15..17 -> 94
                in 18..20 -> 74
                else -> 64
            }
            // Bases from 58 to 94 with the ±2 offset stay between 56 and 96, so the clamp leaves
            // these values unchanged.
            val bpm = (base + (index % 5) - 2).coerceIn(48, 112)
            values += heartRate(userId, deviceId, timestamp, bpm, now)
        }
        // Adds a next-morning sample of 62 bpm only when 00:10 tomorrow is already in the past.
        // This sample falls inside the second day that clearExisting deletes.
        at(date.plusDays(1), LocalTime.of(0, 10)).takeIf { it <= now }?.let {
            values += heartRate(userId, deviceId, it, 62, now)
        }
        return values
    }

    private fun buildBloodOxygen(
        userId: Long,
        deviceId: String,
        date: LocalDate,
        now: Long,
        intervalMinutes: Int,
        sampleEndMillis: Long
    ): List<BloodOxygenEntity> {
        val values = mutableListOf<BloodOxygenEntity>()
        forEachSampleTime(date, intervalMinutes, sampleEndMillis) { timestamp, hour, index ->
            val base = when (hour) {
                in 0..5 -> 97
                in 12..17 -> 97
                else -> 98
            }
            // The offset cycles -1, 0, +1, so a base of 97 gives 96–98 and a base of 98 gives
            // 97–99.
            val spo2 = (base + (index % 3 - 1)).coerceIn(94, 99)
            values += bloodOxygen(userId, deviceId, timestamp, spo2, now)
        }
        // Same next-morning extra as heart rate, with a fixed 98 %.
        at(date.plusDays(1), LocalTime.of(0, 10)).takeIf { it <= now }?.let {
            values += bloodOxygen(userId, deviceId, it, 98, now)
        }
        return values
    }

    private fun buildTemperatures(
        userId: Long,
        deviceId: String,
        date: LocalDate,
        now: Long,
        intervalMinutes: Int,
        sampleEndMillis: Long
    ): List<TemperatureEntity> {
        val values = mutableListOf<TemperatureEntity>()
        forEachSampleTime(date, intervalMinutes, sampleEndMillis) { timestamp, hour, index ->
            val base = when (hour) {
                in 0..5 -> 35.8f
                in 6..8 -> 36.1f
                in 9..11 -> 36.6f
                in 12..14 -> 36.8f
                in 15..17 -> 37.1f
                in 18..21 -> 36.7f
                else -> 36.0f
            }
            // The offset cycles -0.12, 0, +0.12 and +0.24. For example, 36.6 at index 3 gives
            // 36.84, which rounds to 36.8.
            val value = roundOneDecimal(base + (index % 4 - 1) * 0.12f)
            values += temperature(userId, deviceId, timestamp, value, now)
        }
        // The next-morning extra reading is a fixed 36.4.
        at(date.plusDays(1), LocalTime.of(0, 10)).takeIf { it <= now }?.let {
            values += temperature(userId, deviceId, it, 36.4f, now)
        }
        return values
    }

    /**
     * Writes no next-morning sample, unlike heart rate, oxygen and temperature.
     */
    private fun buildBloodPressures(
        userId: Long,
        deviceId: String,
        date: LocalDate,
        now: Long,
        intervalMinutes: Int,
        sampleEndMillis: Long
    ): List<BloodPressureEntity> {
        val values = mutableListOf<BloodPressureEntity>()
        // Systolic depends on the hour window. For example, index 5 at 07:00 gives 132 + 5 = 137.
        forEachSampleTime(date, intervalMinutes, sampleEndMillis) { timestamp, hour, index ->
            val systolic = when (hour) {
                in 6..9 -> 132 + index % 6
                in 14..17 -> 127 + index % 5
                in 19..21 -> 123 + index % 4
                else -> 118 + index % 4
            }
            // Keeps a gap of 36 to 39 below systolic, so the 137 above becomes 137 − 37 = 100.
            val diastolic = systolic - (36 + index % 4)
            // The pulse cycles from 60 to 73, which already lies inside the clamp range.
            val pulse = (60 + index % 14).coerceIn(52, 78)
            values += bloodPressure(userId, deviceId, timestamp, systolic, diastolic, pulse, now)
        }
        return values
    }

    private fun buildBloodSugars(
        userId: Long,
        deviceId: String,
        date: LocalDate,
        now: Long,
        intervalMinutes: Int,
        sampleEndMillis: Long
    ): List<BloodSugarEntity> {
        val values = mutableListOf<BloodSugarEntity>()
        forEachSampleTime(date, intervalMinutes, sampleEndMillis) { timestamp, hour, index ->
            val base = when (hour) {
                in 0..5 -> 4.8f
                in 6..8 -> 5.2f
                in 9..11 -> 6.3f
                in 12..14 -> 6.9f
                in 15..17 -> 5.7f
                in 18..20 -> 7.1f
                else -> 5.4f
            }
            // Rounds first and then clamps to 4.2–7.7 mmol/L. For example, 7.1 at index 3 gives
            // 7.34, which becomes 7.3.
            val value = roundOneDecimal(base + (index % 4 - 1) * 0.12f).coerceIn(4.2f, 7.7f)
            values += bloodSugar(userId, deviceId, timestamp, value, now)
        }
        return values
    }

    private fun buildHrvs(
        userId: Long,
        deviceId: String,
        date: LocalDate,
        now: Long,
        intervalMinutes: Int,
        sampleEndMillis: Long
    ): List<HrvEntity> {
        val values = mutableListOf<HrvEntity>()
        forEachSampleTime(date, intervalMinutes, sampleEndMillis) { timestamp, hour, index ->
            val base = when (hour) {
                in 0..5 -> 52
                in 6..8 -> 41
                in 12..14 -> 37
                in 18..20 -> 46
                else -> 43
            }
            // The offset cycles from -3 to +4 across each group of eight consecutive samples.
            val value = (base + index % 8 - 3).coerceIn(28, 76)
            values += hrv(userId, deviceId, timestamp, value, now)
        }
        return values
    }

    private fun buildPressures(
        userId: Long,
        deviceId: String,
        date: LocalDate,
        now: Long,
        intervalMinutes: Int,
        sampleEndMillis: Long
    ): List<PressureEntity> {
        val values = mutableListOf<PressureEntity>()
        forEachSampleTime(date, intervalMinutes, sampleEndMillis) { timestamp, hour, index ->
            val base = when (hour) {
                in 0..5 -> 28f
                in 6..8 -> 45f
                in 9..12 -> 62f
                in 13..15 -> 56f
                in 16..18 -> 70f
                in 19..21 -> 50f
                else -> 36f
            }
            // The offset cycles from -4 to +4 over nine samples. For example, a base of 70 at
            // index 0 gives 66.
            val score = (base + index % 9 - 4).coerceIn(1f, 100f)
            values += pressure(userId, deviceId, timestamp, score, now)
        }
        return values
    }

    /**
     * Builds hourly step records and reports the last record's steps as the day's total. Distance
     * and calories are derived from that total at the same per-step rates used for each record.
     */
    private fun buildActivity(
        userId: Long,
        deviceId: String,
        date: LocalDate,
        now: Long,
        sampleEndMillis: Long
    ): MockActivity {
        val values = mutableListOf<ActivityRecordEntity>()
        val activities = if (source == "review_demo") {
            // For past days the review policy gets the whole day as its end, while today is cut at
            // sampleEndMillis.
            val end = if (date < Instant.ofEpochMilli(now).atZone(zoneId).toLocalDate()) startOfDay(date.plusDays(1)) else sampleEndMillis
            ReviewSamplePolicy.activity(startOfDay(date), startOfDay(date.plusDays(1)), end)
        } else {
            // The daily total varies by day of month. For example, on the 12th, 12 rem 5 = 2, so
            // the total is 7800 + 2 × 260 = 8320.
            val dailyTotal = 7_800 + date.dayOfMonth.rem(5) * 260
            // Hourly records from 07:00 carry a running step total, so the last one holds the day's steps.
            (0 until 16).mapNotNull { hourOffset ->
                val start = at(date, LocalTime.of(7 + hourOffset, 0))
                // Today's current hour ends at the sample bound, and hours that have not started
                // yet yield nothing.
                val end = minOf(start + 60 * MINUTE_MS, sampleEndMillis)
                if (end <= start) return@mapNotNull null
                // A partial hour adds its fraction. On the 12th, the 10:00 record (offset 3) holds
                // 8320 × 4 / 16 = 2080 steps. If it were cut at 10:30, it would hold 8320 × 3.5 /
                // 16 = 1820.
                val steps = (dailyTotal * (hourOffset + (end - start).toFloat() / 3_600_000L) / 16).roundToInt()
                ReviewSamplePolicy.Activity(start, end, steps)
            }
        }
        activities.forEach { activity ->
            val start = activity.start
            val end = activity.end
            val steps = activity.steps
            // Uses 0.68 m and 0.045 kcal per step, truncated toward zero. For example, 8320 steps
            // give 5657 m and 374 kcal.
            val distance = (steps * 0.68f).toInt()
            val calories = (steps * 0.045f).toInt()
            values += ActivityRecordEntity(
                localId = LocalIdGenerator.buildStepRecordId(
                    userId = userId,
                    deviceId = deviceId,
                    dataType = "activity",
                    startTime = start,
                    endTime = end,
                    source = source
                ),
                sdkRecordId = null,
                userId = userId,
                deviceId = deviceId,
                startTime = start,
                endTime = end,
                steps = steps,
                distanceMeters = distance,
                caloriesKcal = calories,
                source = source,
                uploadStatus = uploadStatus,
                createdAt = now,
                updatedAt = now
            )
        }
        // With no records, such as today before 07:00, all totals are 0.
        val totalSteps = values.lastOrNull()?.steps ?: 0
        val totalDistance = (totalSteps * 0.68f).toInt()
        val totalCalories = (totalSteps * 0.045f).toInt()
        return MockActivity(values, totalSteps, totalDistance, totalCalories)
    }

    /**
     * Each sample builder writes measureMode 0 and a null sdkRecordId. It uses the same `now` for
     * createdAt and updatedAt, and passes "heart_rate" as the type to the id builder.
     */
    internal fun heartRate(userId: Long, deviceId: String, timestamp: Long, bpm: Int, now: Long): HeartRateEntity =
        HeartRateEntity(
            localId = LocalIdGenerator.buildHealthRecordId(userId, deviceId, "heart_rate", timestamp, 0, source),
            sdkRecordId = null,
            userId = userId,
            deviceId = deviceId,
            timestamp = timestamp,
            bpm = bpm,
            measureMode = 0,
            source = source,
            uploadStatus = uploadStatus,
            createdAt = now,
            updatedAt = now
        )

    internal fun bloodOxygen(userId: Long, deviceId: String, timestamp: Long, spo2: Int, now: Long): BloodOxygenEntity =
        BloodOxygenEntity(
            localId = LocalIdGenerator.buildHealthRecordId(userId, deviceId, "blood_oxygen", timestamp, 0, source),
            sdkRecordId = null,
            userId = userId,
            deviceId = deviceId,
            timestamp = timestamp,
            spo2 = spo2,
            measureMode = 0,
            source = source,
            uploadStatus = uploadStatus,
            createdAt = now,
            updatedAt = now
        )

    internal fun bloodPressure(
        userId: Long,
        deviceId: String,
        timestamp: Long,
        systolic: Int,
        diastolic: Int,
        heartRate: Int,
        now: Long
    ): BloodPressureEntity =
        BloodPressureEntity(
            localId = LocalIdGenerator.buildHealthRecordId(userId, deviceId, "blood_pressure", timestamp, 0, source),
            sdkRecordId = null,
            userId = userId,
            deviceId = deviceId,
            timestamp = timestamp,
            systolic = systolic,
            diastolic = diastolic,
            heartRate = heartRate,
            measureMode = 0,
            source = source,
            uploadStatus = uploadStatus,
            createdAt = now,
            updatedAt = now
        )

    internal fun temperature(userId: Long, deviceId: String, timestamp: Long, value: Float, now: Long): TemperatureEntity =
        TemperatureEntity(
            localId = LocalIdGenerator.buildHealthRecordId(userId, deviceId, "temperature", timestamp, 0, source),
            sdkRecordId = null,
            userId = userId,
            deviceId = deviceId,
            timestamp = timestamp,
            temperature = value,
            measureMode = 0,
            source = source,
            uploadStatus = uploadStatus,
            createdAt = now,
            updatedAt = now
        )

    /**
     * Takes the value in mmol/L and also stores mg/dL using the factor 18. For example, 7.3 gives
     * 131.4, which rounds to 131. The status is derived from the mmol value.
     */
    private fun bloodSugar(userId: Long, deviceId: String, timestamp: Long, value: Float, now: Long): BloodSugarEntity {
        val mgdl = (value * 18.0f).roundToInt()
        return BloodSugarEntity(
            localId = LocalIdGenerator.buildHealthRecordId(
                userId,
                deviceId,
                "blood_sugar",
                timestamp,
                0,
                source
            ),
            sdkRecordId = null,
            userId = userId,
            deviceId = deviceId,
            timestamp = timestamp,
            bloodSugarMgDl = mgdl,
            bloodSugarMmol = value,
            bloodSugarStatus = BloodSugarStatus.fromMmol(value),
            measureMode = 0,
            source = source,
            uploadStatus = uploadStatus,
            createdAt = now,
            updatedAt = now
        )
    }

    /**
     * The cvrr field is left null, and only the HRV value is filled.
     */
    internal fun hrv(userId: Long, deviceId: String, timestamp: Long, value: Int, now: Long): HrvEntity =
        HrvEntity(
            localId = LocalIdGenerator.buildHealthRecordId(userId, deviceId, "hrv", timestamp, 0, source),
            sdkRecordId = null,
            userId = userId,
            deviceId = deviceId,
            timestamp = timestamp,
            hrvValue = value,
            cvrrValue = null,
            measureMode = 0,
            source = source,
            uploadStatus = uploadStatus,
            createdAt = now,
            updatedAt = now
        )

    /**
     * For example, an index of 70 gives load 36.4, body 69.4, sympathetic 46.5 and an HRV/SDNN of
     * 35.
     */
    internal fun pressure(userId: Long, deviceId: String, timestamp: Long, value: Float, now: Long): PressureEntity =
        PressureEntity(
            localId = LocalIdGenerator.buildHealthRecordId(userId, deviceId, "pressure", timestamp, 0, source),
            sdkRecordId = null,
            userId = userId,
            deviceId = deviceId,
            timestamp = timestamp,
            pressureValue = value,
            loadIndex = (value * 0.52f).coerceIn(1f, 100f),
            hrvValue = (42 - value / 10f).roundToInt().coerceIn(20, 60).toFloat(),
            bodyIndex = (82f - value * 0.18f).coerceIn(45f, 95f),
            sympatheticIndex = (78f - value * 0.45f).coerceIn(20f, 90f),
            sdnn = (42 - value / 10f).roundToInt().coerceIn(20, 60),
            maximalOxygenIntake = 0,
            measureMode = 0,
            source = source,
            uploadStatus = uploadStatus,
            createdAt = now,
            updatedAt = now
        )

    /**
     * Rounds half up to one decimal, so 36.84 becomes 368.4, then 368, then 36.8.
     */
    private fun roundOneDecimal(value: Float): Float =
        (value * 10f).roundToInt() / 10f

    /**
     * Turns a local date and time in zoneId into epoch milliseconds. java.time shifts a time that
     * falls in a daylight-saving gap forward.
     */
    private fun at(date: LocalDate, time: LocalTime): Long =
        date.atTime(time).atZone(zoneId).toInstant().toEpochMilli()

    /**
     * Yields a timestamp, its local hour and a sequence index for each slot. The builders derive
     * their cyclic offsets from that index.
     */
    private fun forEachSampleTime(
        date: LocalDate,
        intervalMinutes: Int,
        sampleEndMillis: Long,
        action: (timestamp: Long, hour: Int, index: Int) -> Unit
    ) {
        if (source == "review_demo") {
            val nextDayStart = startOfDay(date.plusDays(1))
            // Unlike the local path, this reads the clock again through nowProvider rather than
            // using the `now` passed to generate.
            val end = if (date < Instant.ofEpochMilli(nowProvider()).atZone(zoneId).toLocalDate()) nextDayStart else sampleEndMillis
            ReviewSamplePolicy.timestamps(startOfDay(date), nextDayStart, end, intervalMinutes)
                .forEachIndexed { index, timestamp -> action(timestamp, Instant.ofEpochMilli(timestamp).atZone(zoneId).hour, index) }
            return
        }
        // Slots are spaced by minutes along the instant timeline from local midnight. Across a
        // daylight-saving change, the reported hour follows local time.
        val startTime = date.atStartOfDay(zoneId)
        var minute = 0
        var index = 0
        // With a 30-minute interval, a past day yields 48 slots, indices 0 through 47. For today
        // at 10:05, slots run 00:00 to 10:00, which gives 21 slots.
        while (minute < 24 * 60) {
            val time = startTime.plusMinutes(minute.toLong())
            val timestamp = time.toInstant().toEpochMilli()
            // A slot exactly at the bound is still emitted. Only later ones stop the loop.
            if (timestamp > sampleEndMillis) break
            action(timestamp, time.hour, index)
            minute += intervalMinutes
            index += 1
        }
    }

    /**
     * Midnight comes from java.time in zoneId, so a day that skips midnight starts at its first
     * valid instant.
     */
    private fun startOfDay(date: LocalDate): Long =
        date.atStartOfDay(zoneId).toInstant().toEpochMilli()

    /**
     * Pairs a session with its stages so generate can upsert them in one call.
     */
    private data class MockSleep(
        val session: SleepSessionEntity,
        val stages: List<SleepStageEntity>
    )

    /**
     * One planned sleep segment: a stage type code and its planned length in minutes.
     */
    private data class StageSpec(
        val stageType: Int,
        val durationMinutes: Int
    )

    /**
     * The day's step records, together with totals taken from the last record for the realtime
     * summary.
     */
    private data class MockActivity(
        val records: List<ActivityRecordEntity>,
        val totalSteps: Int,
        val totalDistanceMeters: Int,
        val totalCaloriesKcal: Int
    )

    companion object {
        // The source stamped on every entity unless another is passed to the constructor.
        private const val DEFAULT_SOURCE = "device_history"
        private const val MINUTE_MS = 60_000L
        // Produces date keys in yyyy-MM-dd form, and these keys match the date ranges used by
        // clearExisting.
        private val DATE_FORMATTER: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE
    }
}
