package com.oblafen.ring.data.repository

import androidx.room.withTransaction
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.ActivityDailySummaryEntity
import com.oblafen.ring.data.local.entity.ActivityRecordEntity
import com.oblafen.ring.data.local.entity.BloodOxygenDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.data.local.entity.BloodPressureDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodPressureEntity
import com.oblafen.ring.data.local.entity.BloodSugarEntity
import com.oblafen.ring.data.local.entity.HeartRateDailySummaryEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.local.entity.HrvDailySummaryEntity
import com.oblafen.ring.data.local.entity.HrvEntity
import com.oblafen.ring.data.local.entity.PressureEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity
import com.oblafen.ring.data.local.entity.TemperatureDailySummaryEntity
import com.oblafen.ring.data.local.entity.TemperatureEntity
import com.oblafen.ring.domain.date.AppDateProvider
import com.oblafen.ring.domain.model.health.SleepScoreResult
import com.oblafen.ring.domain.repository.HealthRepository
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * This is the Room-backed health store. Every write runs on the IO dispatcher, and most metrics
 * are collapsed to one row per sampling bucket. The interval comes from a provider that defaults
 * to 30 minutes and is read once per call.
 */
@Suppress("TooManyFunctions")
class HealthRepositoryImpl(
    private val db: AppDatabase,
    private val dispatcherProvider: DispatcherProvider,
    private val bloodSugarSampleIntervalMinutesProvider: () -> Int = { 30 },
    appDateProvider: AppDateProvider? = null
) : HealthRepository {
    private val activityDailySummaryRebuilder = ActivityDailySummaryRebuilder(db, appDateProvider)
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    // A reading whose bpm normalizes to null is dropped. Nothing is written when no reading
    // survives, and the result is the number of rows passed to the DAO.
    override suspend fun upsertHeartRates(records: List<HeartRateEntity>): Int = withContext(dispatcherProvider.io) {
        val sampleIntervalMinutes = bloodSugarSampleIntervalMinutesProvider()
        records
            .asSequence()
            .mapNotNull { record ->
                val normalized = normalizeHeartRateToHalfHourBucket(record.bpm, sampleIntervalMinutes)
                    ?: return@mapNotNull null

                // Only bpm changes here; timestamps are aligned to buckets when observed.
                record.copy(bpm = normalized)
            }
            .toList()
            .takeIf { normalizedRecords -> normalizedRecords.isNotEmpty() }
            ?.let { normalizedRecords ->
                db.heartRateDao().insertAll(normalizedRecords)
                normalizedRecords.size
            } ?: 0
    }

    override suspend fun upsertBloodOxygen(records: List<BloodOxygenEntity>): Int = withContext(dispatcherProvider.io) {
        val sampleIntervalMinutes = bloodSugarSampleIntervalMinutesProvider()
        // The last reading in input order supplies spo2. The drift flag is set if any reading in
        // the bucket had it, and syncedAt is the latest in the bucket.
        records
            .groupBy { record ->
                val aligned = alignByHalfHourBucket(record.recordedAt, sampleIntervalMinutes)
                // A null timezone is folded into UTC, so null and explicit UTC readings share a
                // bucket. Validity is part of the key, so valid and invalid readings in one slot
                // stay separate rows.
                Triple(aligned, record.timezoneId ?: BucketTimelineRules.TIMEZONE_ID_UTC, record.isValid)
            }
            .mapNotNull { (bucketKey, bucketRecords) ->
                val syncedAt = bucketRecords.maxOfOrNull { it.syncedAt } ?: return@mapNotNull null
                // User and device come from the bucket's first record, because the key does not
                // include them.
                BloodOxygenEntity(
                    userId = bucketRecords.first().userId,
                    deviceId = bucketRecords.first().deviceId,
                    recordedAt = bucketKey.first,
                    spo2 = bucketRecords.last().spo2,
                    timezoneId = bucketKey.second,
                    driftWarning = bucketRecords.any { it.driftWarning },
                    isValid = bucketKey.third,
                    syncedAt = syncedAt
                )
            }
            .takeIf { it.isNotEmpty() }
            ?.let { normalizedRecords ->
                db.bloodOxygenDao().insertAll(normalizedRecords)
                normalizedRecords.size
            } ?: 0
    }

    override suspend fun upsertBloodPressure(records: List<BloodPressureEntity>): Int = withContext(dispatcherProvider.io) {
        val sampleIntervalMinutes = bloodSugarSampleIntervalMinutesProvider()
        // Readings are grouped on aligned time only; the last one supplies values and timezone,
        // and a null timezone becomes UTC.
        records
            .groupBy { record ->
                alignByHalfHourBucket(record.recordedAt, sampleIntervalMinutes)
            }
            .mapNotNull { (recordedAt, bucketRecords) ->
                val representative = bucketRecords.last()
                BloodPressureEntity(
                    userId = representative.userId,
                    deviceId = representative.deviceId,
                    recordedAt = recordedAt,
                    systolic = representative.systolic,
                    diastolic = representative.diastolic,
                    timezoneId = representative.timezoneId ?: BucketTimelineRules.TIMEZONE_ID_UTC,
                    driftWarning = bucketRecords.any { it.driftWarning },
                    syncedAt = bucketRecords.maxOfOrNull { it.syncedAt } ?: representative.syncedAt
                )
            }
            .takeIf { it.isNotEmpty() }
            ?.let { normalizedRecords ->
                db.bloodPressureDao().insertAll(normalizedRecords)
                normalizedRecords.size
            } ?: 0
    }

    override suspend fun upsertSteps(records: List<ActivityRecordEntity>): Int = withContext(dispatcherProvider.io) {
        // Normalizing, clearing, inserting and rebuilding form one atomic unit. An empty
        // normalized batch returns 0 before anything is cleared or rebuilt.
        db.withTransaction {
            // Records whose normalized time, steps, distance and calories are identical collapse
            // into one row. The last of them supplies the category, dedup flag, timezone and
            // quality, while syncedAt and retryCount take the maximum.
            val persistedRecords = records
                .groupBy { record ->
                    ActivityTimelineRules.normalizeRecord(
                        epochSeconds = record.epochSeconds,
                        stepCount = record.stepCount,
                        distanceMeters = record.distanceMeters,
                        caloriesKcal = record.caloriesKcal
                    )
                }
                .mapNotNull { (normalizedRecord, bucketRecords) ->
                    val representative = bucketRecords.last()
                    ActivityRecordEntity(
                        userId = representative.userId,
                        deviceId = representative.deviceId,
                        epochSeconds = normalizedRecord.epochSeconds,
                        stepCount = normalizedRecord.stepCount,
                        distanceMeters = normalizedRecord.distanceMeters,
                        caloriesKcal = normalizedRecord.caloriesKcal,
                        category = representative.category,
                        isDedupEligible = representative.isDedupEligible,
                        timezoneId = representative.timezoneId,
                        driftWarning = bucketRecords.any { it.driftWarning },
                        syncedAt = bucketRecords.maxOf { it.syncedAt },
                        retryCount = bucketRecords.maxOf { it.retryCount },
                        historyQuality = representative.historyQuality
                    )
                }
                .ifEmpty { return@withTransaction 0 }

            // Dedup eligibility is cleared per user and device, starting 30 seconds before the
            // earliest incoming record. For example, an earliest record at 1000 clears from 970.
            // This must run before the insert so the rows written below keep their own
            // isDedupEligible flag.
            persistedRecords
                .groupBy { record -> record.userId to record.deviceId }
                .forEach { (identity, groupedRecords) ->
                    val clearStartEpochSeconds = groupedRecords.minOf { it.epochSeconds } - 30
                    db.activityRecordDao().clearDedupEligibleForMatchingSessions(
                        userId = identity.first,
                        deviceId = identity.second,
                        clearStartEpochSeconds = clearStartEpochSeconds
                    )
                }

            db.activityRecordDao().insertAll(persistedRecords)
            // The daily summary is rebuilt inside the same transaction, so it cannot be left out
            // of step with the records just written.
            activityDailySummaryRebuilder.rebuildForRecords(persistedRecords)
            persistedRecords.size
        }
    }

    override suspend fun upsertRealtimeActivitySummary(
        userId: Long,
        deviceId: String,
        steps: Int,
        distanceMeters: Int,
        caloriesKcal: Int,
        receivedAt: Long
    ): Unit = withContext(dispatcherProvider.io) {
        // The day is taken from receivedAt, while lastAggregatedAtEpoch records the moment of this
        // write.
        val dateKey = activityDailySummaryRebuilder.dateKeyOf(receivedAt)
        val refreshedAt = System.currentTimeMillis()
        db.withTransaction {
            // Totals replace the stored row for that day rather than being added to it.
            db.activityDailySummaryDao().upsert(
                ActivityDailySummaryEntity(
                    userId = userId,
                    deviceId = deviceId,
                    dateKey = dateKey,
                    totalSteps = steps,
                    totalDistanceMeters = distanceMeters,
                    totalCaloriesKcal = caloriesKcal,
                    lastAggregatedAtEpoch = refreshedAt
                )
            )
        }
    }

    override suspend fun upsertSleepSession(session: SleepSessionEntity, stages: List<SleepStageEntity>): Int =
        withContext(dispatcherProvider.io) {
            upsertSleepSessionWithStages(session, stages)
        }

    override suspend fun upsertSleepSessions(
        sessions: List<SleepSessionEntity>,
        stages: List<SleepStageEntity>
    ): Int =
        withContext(dispatcherProvider.io) {
            // When normalization leaves no sessions, no transaction is opened.
            val normalizedSessions = normalizeSleepSessions(sessions).ifEmpty { return@withContext 0 }
            db.withTransaction {
                // A stage goes to the session whose position matches its related normalized
                // session. If that session is not in the list, indexOf gives -1, which matches no
                // index, so the stage is not inserted.
                normalizedSessions.forEachIndexed { index, session ->
                    val sessionStages = stages
                        .filter { stage -> normalizedSessions.indexOf(normalizedSessions.findRelatedNormalizedSession(stage)) == index }
                        .map { stage ->
                            stage.copy(
                                userId = session.userId,
                                deviceId = session.deviceId
                            )
                        }
                    db.sleepSessionDao().insert(session)
                    if (sessionStages.isNotEmpty()) {
                        db.sleepStageDao().insertAll(sessionStages)
                    }
                }
            }
            // The count is of sessions only; stages are not counted.
            normalizedSessions.size
        }

    // HRV samples are stored as given; bucketing happens only when they are observed.
    override suspend fun upsertHrv(records: List<HrvEntity>): Int = withContext(dispatcherProvider.io) {
        db.hrvDao().insertAll(records)
        records.size
    }

    override suspend fun upsertTemperature(records: List<TemperatureEntity>): Int =
        withContext(dispatcherProvider.io) {
            db.temperatureDao().insertAll(records)
            records.size
        }

    // The sampling interval is read on each emission, so a changed interval applies at the next
    // database change. Output is sorted by aligned time.
    override fun observeHeartRate(userId: Long, deviceId: String, startTime: Long, endTime: Long): Flow<List<HeartRateEntity>> =
        db.heartRateDao()
            .observeRange(userId, deviceId, startTime, endTime)
            .map { records ->
                // One reading per sampling bucket, latest reading wins.
                val intervalMinutes = bloodSugarSampleIntervalMinutesProvider()
                records
                    .groupBy { record -> alignByHalfHourBucket(record.recordedAt, intervalMinutes) }
                    .map { (recordedAt, bucketRecords) -> bucketRecords.last().copy(recordedAt = recordedAt) }
                    .sortedBy { it.recordedAt }
            }
            .flowOn(dispatcherProvider.io)

    override fun observeHeartRateDailySummary(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Flow<List<HeartRateDailySummaryEntity>> =
        db.heartRateDailySummaryDao().observeRange(userId, deviceId, startDate, endDate).flowOn(dispatcherProvider.io)

    override fun observeBloodOxygen(
        userId: Long,
        deviceId: String,
        startTime: Long,
        endTime: Long
    ): Flow<List<BloodOxygenEntity>> =
        db.bloodOxygenDao()
            .observeRange(userId, deviceId, startTime, endTime)
            .map { records ->
                val intervalMinutes = bloodSugarSampleIntervalMinutesProvider()
                records
                    .asSequence()
                    .groupBy { record ->
                        record.alignByHalfHourBucket(intervalMinutes).recordedAt to
                            normalizedTimezoneId(record.timezoneId) to
                            record.isValid
                    }
                    .mapNotNull { (_, bucketRecords) ->
                        val representativeRecord = bucketRecords.last()
                        BloodOxygenEntity(
                            userId = representativeRecord.userId,
                            deviceId = representativeRecord.deviceId,
                            recordedAt = representativeRecord.alignByHalfHourBucket(intervalMinutes).recordedAt,
                            spo2 = representativeRecord.spo2,
                            timezoneId = normalizedTimezoneId(representativeRecord.timezoneId),
                            driftWarning = bucketRecords.any { it.driftWarning },
                            isValid = representativeRecord.isValid,
                            syncedAt = bucketRecords.maxOfOrNull { it.syncedAt } ?: representativeRecord.syncedAt
                        )
                    }
                    .sortedBy { it.recordedAt }
                    .toList()
            }
            .flowOn(dispatcherProvider.io)

    override fun observeBloodOxygenDailySummary(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Flow<List<BloodOxygenDailySummaryEntity>> =
        db.bloodOxygenDailySummaryDao().observeRange(userId, deviceId, startDate, endDate).flowOn(dispatcherProvider.io)

    override fun observeBloodPressure(
        userId: Long,
        deviceId: String,
        startTime: Long,
        endTime: Long
    ): Flow<List<BloodPressureEntity>> =
        db.bloodPressureDao()
            .observeRange(userId, deviceId, startTime, endTime)
            .map { records ->
                val intervalMinutes = bloodSugarSampleIntervalMinutesProvider()
                records
                    .groupBy { record ->
                        record.alignByHalfHourBucketAdaptive(intervalMinutes).recordedAt
                    }
                    .mapNotNull { (recordedAt, bucketRecords) ->
                        val representative = bucketRecords.last()
                        BloodPressureEntity(
                            userId = representative.userId,
                            deviceId = representative.deviceId,
                            recordedAt = recordedAt,
                            systolic = representative.systolic,
                            diastolic = representative.diastolic,
                            timezoneId = representative.timezoneId ?: BucketTimelineRules.TIMEZONE_ID_UTC,
                            driftWarning = bucketRecords.any { it.driftWarning },
                            syncedAt = bucketRecords.maxOfOrNull { it.syncedAt } ?: representative.syncedAt
                        )
                    }
                    .sortedBy { it.recordedAt }
                    .toList()
            }
            .flowOn(dispatcherProvider.io)

    override fun observeBloodPressureDailySummary(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Flow<List<BloodPressureDailySummaryEntity>> =
        db.bloodPressureDailySummaryDao().observeRange(userId, deviceId, startDate, endDate).flowOn(dispatcherProvider.io)

    override fun observeSteps(userId: Long, deviceId: String, startTime: Long, endTime: Long): Flow<List<ActivityRecordEntity>> =
        db.activityRecordDao().observeRange(userId, deviceId, startTime, endTime).flowOn(dispatcherProvider.io)

    override fun observeSleep(userId: Long, deviceId: String, startDate: String, endDate: String): Flow<List<SleepSessionEntity>> =
        db.sleepSessionDao().observeByDateRange(userId, deviceId, startDate, endDate).flowOn(dispatcherProvider.io)

    override fun observeSleepStages(userId: Long, deviceId: String, sessionLocalIds: List<String>): Flow<List<SleepStageEntity>> =
        db.sleepStageDao().observeBySessions(userId, deviceId, sessionLocalIds).flowOn(dispatcherProvider.io)

    override fun observeSleepStagesByDate(userId: Long, deviceId: String, startDate: String, endDate: String): Flow<List<SleepStageEntity>> =
        db.sleepStageDao().observeByDateRange(userId, deviceId, startDate, endDate).flowOn(dispatcherProvider.io)

    // A new score is produced whenever sessions or stages change, once both have emitted at least
    // once.
    override fun observeSleepScore(userId: Long, deviceId: String, startDate: String, endDate: String): Flow<SleepScoreResult> =
        combine(
            observeSleep(userId, deviceId, startDate, endDate),
            observeSleepStagesByDate(userId, deviceId, startDate, endDate)
        ) { sessions, stages ->
            SleepScoreCalculator.fromRecords(sessions, stages)
        }.flowOn(dispatcherProvider.io)

    override fun observeHrv(userId: Long, deviceId: String, startTime: Long, endTime: Long): Flow<List<HrvEntity>> =
        db.hrvDao()
            .observeRange(userId, deviceId, startTime, endTime)
            .map { records ->
                // One reading per sampling bucket, latest reading wins.
                val intervalMinutes = bloodSugarSampleIntervalMinutesProvider()
                records
                    .groupBy { record -> alignByHalfHourBucket(record.recordedAt, intervalMinutes) }
                    .map { (recordedAt, bucketRecords) -> bucketRecords.last().copy(recordedAt = recordedAt) }
                    .sortedBy { it.recordedAt }
            }
            .flowOn(dispatcherProvider.io)

    override fun observeHrvDailySummary(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Flow<List<HrvDailySummaryEntity>> =
        db.hrvDailySummaryDao().observeRange(userId, deviceId, startDate, endDate).flowOn(dispatcherProvider.io)

    override fun observeTemperature(userId: Long, deviceId: String, startTime: Long, endTime: Long): Flow<List<TemperatureEntity>> =
        db.temperatureDao().observeRange(userId, deviceId, startTime, endTime).flowOn(dispatcherProvider.io)

    override fun observeTemperatureDailySummary(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Flow<List<TemperatureDailySummaryEntity>> =
        db.temperatureDailySummaryDao().observeRange(userId, deviceId, startDate, endDate).flowOn(dispatcherProvider.io)

    override suspend fun upsertBloodSugar(records: List<BloodSugarEntity>): Int =
        withContext(dispatcherProvider.io) {
            val total = records.size
            if (total == 0) {
                return@withContext 0
            }

            val sampleIntervalMinutes = bloodSugarSampleIntervalMinutesProvider()
            // A linked map keeps buckets in the order they were first seen, which is the order
            // they are inserted.
            val buckets = linkedMapOf<Long, Pair<BloodSugarEntity, Int>>()
            records.forEach { record ->
                val draft = sampleIntervalMinutes.toMinuteSampleDraft(record.recordedAt)
                val existing = buckets[draft.bucketIndex]
                // Within one bucket the reading with the latest recordedAt is kept. Because of the
                // <= comparison, a tie goes to the later record in input order.
                if (existing == null || existing.first.recordedAt <= record.recordedAt) {
                    buckets[draft.bucketIndex] = record to draft.second
                }
            }

            // The stored timestamp is rebuilt from the reading's local date and the bucket's
            // target minute, with seconds set to zero, in the record's own timezone. A record
            // whose time cannot be rebuilt is dropped.
            buckets.values
                .mapNotNull { (record, targetMinute) ->
                    val recordedAt = wallClockToEpochMillis(
                        dateText = toLocalDate(record.recordedAt),
                        minuteOfDay = targetMinute,
                        secondOfMinute = 0,
                        timezoneId = record.timezoneId
                    ) ?: return@mapNotNull null
                    BloodSugarEntity(
                        userId = record.userId,
                        deviceId = record.deviceId,
                        recordedAt = recordedAt,
                        glucose = record.glucose,
                        timezoneId = record.timezoneId ?: BucketTimelineRules.TIMEZONE_ID_UTC,
                        isValid = record.isValid,
                        driftWarning = record.driftWarning
                    )
                }
                .takeIf { normalized -> normalized.isNotEmpty() }
                ?.apply { db.bloodSugarDao().insertAll(this) }
                ?: return@withContext 0

            buckets.values.size
        }

    override suspend fun upsertPressure(records: List<PressureEntity>): Int = withContext(dispatcherProvider.io) {
        val sampleIntervalMinutes = bloodSugarSampleIntervalMinutesProvider()
        records
            .groupBy { record ->
                record.alignByHalfHourBucket(sampleIntervalMinutes).recordedAt
            }
            .mapNotNull { (recordedAt, bucketRecords) ->
                val representative = bucketRecords.last()
                // Unlike the other metrics, the timezone is copied unchanged, so null stays null.
                PressureEntity(
                    userId = representative.userId,
                    deviceId = representative.deviceId,
                    recordedAt = recordedAt,
                    pressureLevel = representative.pressureLevel,
                    timezoneId = representative.timezoneId,
                    driftWarning = bucketRecords.any { it.driftWarning },
                    syncedAt = bucketRecords.maxOfOrNull { it.syncedAt } ?: representative.syncedAt
                )
            }
            .takeIf { normalized -> normalized.isNotEmpty() }
            ?.let { normalized ->
                db.pressureDao().insertAll(normalized)
                normalized.size
            } ?: 0
    }
}
