/*
 * Stores ring health readings in a Room database and serves them back as flows and one-shot
 * summaries. The write paths shown here follow one order: drop readings that repeat a stored
 * realtime measurement (and, for HRV, invalid values); stamp each kept row with a local id built
 * from user, device, metric, timestamp, measure mode and source; write the rows in a transaction;
 * then queue a per-metric sync task and rebuild the touched days' summaries. Those summaries are
 * recomputed from rows already in the database, so rows must be written before the summary step
 * runs. Heart-rate summaries split readings into sleep and awake using sleep stages loaded with a
 * 12-hour margin around the day. One SimpleDateFormat, guarded by synchronized, turns timestamps
 * into the yyyy-MM-dd keys that group the heart-rate, blood oxygen, blood pressure, HRV,
 * temperature, pressure and blood sugar day summaries.
 */
package com.oblafen.ring.data.repository

import androidx.room.withTransaction
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.common.HrvValueFilter
import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.core.common.PressureValueFilter
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.BloodSugarRuleDefaults
import com.oblafen.ring.data.local.entity.ActivityRecordEntity
import com.oblafen.ring.data.local.entity.BloodLipidEntity
import com.oblafen.ring.data.local.entity.BloodOxygenDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.data.local.entity.BloodPressureDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodPressureEntity
import com.oblafen.ring.data.local.entity.BloodSugarDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodSugarEntity
import com.oblafen.ring.data.local.entity.BloodSugarRuleConfigEntity
import com.oblafen.ring.data.local.entity.HeartRateDailySummaryEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.local.entity.HrvDailySummaryEntity
import com.oblafen.ring.data.local.entity.HrvEntity
import com.oblafen.ring.data.local.entity.PressureDailySummaryEntity
import com.oblafen.ring.data.local.entity.PressureEntity
import com.oblafen.ring.data.local.entity.SleepDailySummaryEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity
import com.oblafen.ring.data.local.entity.SyncTaskEntity
import com.oblafen.ring.data.local.entity.TemperatureDailySummaryEntity
import com.oblafen.ring.data.local.entity.TemperatureEntity
import com.oblafen.ring.data.local.entity.UricAcidEntity
import com.oblafen.ring.domain.date.AppDateProvider
import com.oblafen.ring.domain.model.health.SleepScoreResult
import com.oblafen.ring.domain.repository.HealthRepository
import com.oblafen.ring.domain.repository.HeartRateSummary
import com.oblafen.ring.domain.repository.SleepSummary
import com.oblafen.ring.domain.repository.StepSummary
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * This is the Room-backed health store. Every write runs on the IO dispatcher. Each record gets a
 * local id built from its natural key, so a reading synced twice is stored once; the touched days'
 * summaries are rebuilt and an upload task is queued after each write.
 */
@Suppress("TooManyFunctions")
class HealthRepositoryImpl(
    internal val db: AppDatabase,
    private val dispatcherProvider: DispatcherProvider,
    private val bloodSugarSampleIntervalMinutesProvider: () -> Int = { 30 },
    appDateProvider: AppDateProvider? = null
) : HealthRepository {
    // Realtime activity writes take their day key from this rebuilder's dateKeyOf rather than from
    // formatDateKey below. It is internal, so other code in the module can use it.
    internal val activityDailySummaryRebuilder = ActivityDailySummaryRebuilder(db, appDateProvider)

    // Shared formatter for yyyy-MM-dd keys in the device's default time zone. SimpleDateFormat
    // keeps mutable state, so every use in this class goes through synchronized(dateFormat).
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    // Heart-rate writes are delegated to HeartRateUpsertBlock, which is given this repository and
    // the coroutine scope of the IO context.
    override suspend fun upsertHeartRates(records: List<HeartRateEntity>): Int = withContext(dispatcherProvider.io) {
        HeartRateUpsertBlock(records, this@HealthRepositoryImpl)(this)
    }

    // Blood oxygen write. It filters history readings that repeat stored realtime readings, with
    // spo2 as the compared value, then assigns ids and keeps one row per user, device and
    // timestamp. It returns the number of rows written, or 0 for empty input.
    override suspend fun upsertBloodOxygen(records: List<BloodOxygenEntity>): Int =
        withContext(Dispatchers.IO) {
            if (records.isEmpty()) return@withContext 0
            // distinctBy runs after ids are assigned and keeps the first record per (userId,
            // deviceId, timestamp). Two readings at the same instant that differ only in
            // measureMode or source get different localIds, but only the first in list order
            // survives.
            val recordsWithIds = filterRealtimeHistoryDuplicates(
                records = records,
                metric = "blood_oxygen",
                userIdOf = { it.userId },
                deviceIdOf = { it.deviceId },
                sampleOf = { record ->
                    dedupSample(record.timestamp, record.measureMode, record.source, listOf(record.spo2.toLong()))
                },
                fetchRealtime = { userId, deviceId, startTime, endTime ->
                    db.bloodOxygenDao().findRealtimeSingles(userId, deviceId, startTime, endTime)
                }
            ).map { it ->
                it.copy(
                    localId = LocalIdGenerator.buildHealthRecordId(
                        it.userId,
                        it.deviceId,
                        "blood_oxygen",
                        it.timestamp,
                        it.measureMode,
                        it.source
                    )
                )
            }.distinctBy { Triple(it.userId, it.deviceId, it.timestamp) }
            // Every record may have been removed as a repeat. Returning here skips the
            // transaction, the sync task and the summary rebuild.
            if (recordsWithIds.isEmpty()) return@withContext 0
            // replaceBloodOxygenRecords receives the repository explicitly and runs inside the
            // Room transaction, so its writes commit or roll back together.
            db.withTransaction { replaceBloodOxygenRecords(this@HealthRepositoryImpl, recordsWithIds) }
            // Only the last id in the list ends up on the sync task; see createSyncTasks.
            createSyncTasks(recordsWithIds.map { it.localId }, "blood_oxygen")
            // Runs after the transaction has committed, because the summary queries read each
            // touched day's stored rows rather than the list passed in.
            updateBloodOxygenDailySummary(recordsWithIds)
            recordsWithIds.size
        }

    // Blood pressure write, using the same pipeline as blood oxygen. Systolic and diastolic both
    // go into the comparison key used against stored realtime readings.
    override suspend fun upsertBloodPressure(records: List<BloodPressureEntity>): Int =
        withContext(Dispatchers.IO) {
            if (records.isEmpty()) return@withContext 0
            val recordsWithIds = filterRealtimeHistoryDuplicates(
                records = records,
                metric = "blood_pressure",
                userIdOf = { it.userId },
                deviceIdOf = { it.deviceId },
                sampleOf = { record ->
                    dedupSample(
                        record.timestamp,
                        record.measureMode,
                        record.source,
                        listOf(record.systolic.toLong(), record.diastolic.toLong())
                    )
                },
                fetchRealtime = { userId, deviceId, startTime, endTime ->
                    db.bloodPressureDao().findRealtimeSingles(userId, deviceId, startTime, endTime)
                }
            ).map { it ->
                it.copy(
                    localId = LocalIdGenerator.buildHealthRecordId(
                        it.userId,
                        it.deviceId,
                        "blood_pressure",
                        it.timestamp,
                        it.measureMode,
                        it.source
                    )
                )
            }.distinctBy { Triple(it.userId, it.deviceId, it.timestamp) }
            if (recordsWithIds.isEmpty()) return@withContext 0
            // For each kept reading, deleteDuplicatesForTimestamp is given that timestamp and the
            // localId to keep. These calls run before upsertAll in the same transaction, so a
            // failure rolls back both the deletes and the insert.
            db.withTransaction {
                recordsWithIds.forEach {
                    db.bloodPressureDao()
                        .deleteDuplicatesForTimestamp(it.userId, it.deviceId, it.timestamp, it.localId)
                }
                db.bloodPressureDao().upsertAll(recordsWithIds)
            }
            createSyncTasks(recordsWithIds.map { it.localId }, "blood_pressure")
            updateBloodPressureDailySummary(recordsWithIds)
            recordsWithIds.size
        }

    // Step records are written by upsertStepsBody on the IO dispatcher, and its count is returned.
    override suspend fun upsertSteps(records: List<ActivityRecordEntity>): Int = withContext(dispatcherProvider.io) {
        upsertStepsBody(records)
    }

    override suspend fun upsertRealtimeActivitySummary(
        userId: Long,
        deviceId: String,
        steps: Int,
        distanceMeters: Int,
        caloriesKcal: Int,
        receivedAt: Long
    ): Unit = withContext(dispatcherProvider.io) {
        // The day is taken from receivedAt, while updatedAt records the moment of this write.
        upsertRealtimeActivitySummaryBlock(
            userId = userId,
            deviceId = deviceId,
            dateKey = activityDailySummaryRebuilder.dateKeyOf(receivedAt),
            steps = steps,
            distanceMeters = distanceMeters,
            caloriesKcal = caloriesKcal,
            now = System.currentTimeMillis()
        )
    }

    // The stages arrive as List<*> and are handed unchanged to upsertSleepSessionBlock together
    // with the session.
    override suspend fun upsertSleepSession(session: SleepSessionEntity, stages: List<*>): Int =
        withContext(dispatcherProvider.io) {
            upsertSleepSessionBlock(stages, session)
        }

    // Batch variant: sessions and their stages are passed together to upsertSleepSessionsBody,
    // whose count is returned.
    override suspend fun upsertSleepSessions(
        sessions: List<SleepSessionEntity>,
        stages: List<SleepStageEntity>
    ): Int =
        withContext(dispatcherProvider.io) {
            upsertSleepSessionsBody(sessions, stages)
        }

    /**
     * HRV 写入（丢弃非法值）：
     * - 仅持久化通过 [HrvValueFilter.isValid] 校验的值；
     * - 非法值丢弃并记录告警；
     * - 入库前分配确定 localId 并按 `(userId, deviceId, timestamp)` 去重，事务内清理重复记录后写入；
     * - 更新 HRV 每日汇总。
     */
    override suspend fun upsertHrv(records: List<HrvEntity>): Int = withContext(dispatcherProvider.io) {
        // Empty input returns 0 before any validation, logging or query.
        if (records.isEmpty()) return@withContext 0

        // 过滤非法 HRV 值，每条被丢弃的记录都记录告警
        val kept = records.filter { record ->
            val valid = HrvValueFilter.isValid(record.hrvValue)
            // Each dropped reading logs its own warning with the reason from
            // HrvValueFilter.invalidReason, so a bad batch produces one line per record.
            if (!valid) {
                AppLogger.w("HealthRepository", "upsertHrv: drop invalid ${HrvValueFilter.invalidReason(record.hrvValue)}")
            }
            valid
        }
        // If every reading was invalid, nothing is written and no sync task or summary is touched.
        if (kept.isEmpty()) return@withContext 0
        // The arguments are positional: metric "hrv", the user and device selectors, the sample
        // builder that scales hrvValue, and the realtime lookup against the HRV table.
        val dedupRecords = filterRealtimeHistoryDuplicates(
            kept,
            "hrv",
            { it.userId },
            { it.deviceId },
            hrvDedupSample(),
            hrvRealtimeSingles(),
        )
        // The realtime comparison may remove every remaining reading, in which case nothing is
        // written.
        if (dedupRecords.isEmpty()) return@withContext 0
        // The id depends on measureMode and source as well as on the timestamp, so the same
        // reading synced again maps to the same id and overwrites its earlier row.
        val recordsWithIds = dedupRecords.map { record ->
            record.copy(
                localId = LocalIdGenerator.buildHealthRecordId(
                    userId = record.userId,
                    deviceId = record.deviceId,
                    type = "hrv",
                    timestamp = record.timestamp,
                    measureMode = record.measureMode,
                    source = record.source
                )
            )
        }
        // The key ignores measureMode and source. For two readings at one instant, the first in
        // list order is kept.
        val distinctRecords = recordsWithIds
            .distinctBy { Triple(it.userId, it.deviceId, it.timestamp) }

        // Deletes and the batch upsert share one transaction, so a failure leaves the stored HRV
        // rows as they were.
        db.withTransaction {
            for (record in distinctRecords) {
                db.hrvDao().deleteDuplicatesForTimestamp(
                    userId = record.userId,
                    deviceId = record.deviceId,
                    timestamp = record.timestamp,
                    keepLocalId = record.localId
                )
            }
            db.hrvDao().upsertAll(distinctRecords)
        }

        // The sync task and the summary rebuild run after commit. The summary re-reads the day's
        // stored rows and filters invalid values again.
        createSyncTasks(distinctRecords.map { it.localId }, "hrv")
        updateHrvDailySummary(distinctRecords)
        distinctRecords.size
    }

    /** HrvEntity -> DedupSample 转换器 */
    private fun hrvDedupSample(): (HrvEntity) -> RealtimeHistoryDedupSample {
        // Values are scaled by 100 and rounded before comparison, so an hrvValue of 42 becomes
        // 4200. A history and a realtime reading can match only when their scaled values are
        // equal.
        return { record ->
            dedupSample(
                timestamp = record.timestamp,
                measureMode = record.measureMode,
                source = record.source,
                values = listOf(quantizedValue(record.hrvValue.toFloat(), valueQuantum = 100)),
            )
        }
    }

    /** HrvEntity 单条查询 */
    private fun hrvRealtimeSingles(): suspend (Long, String, Long, Long) -> List<HrvEntity> {
        // Returns a suspend lambda so the query runs inside filterRealtimeHistoryDuplicates. That
        // function catches the lookup's failures and then keeps the history readings.
        return { userId, deviceId, startTimestamp, endTimestamp ->
            db.hrvDao().findRealtimeSingles(userId, deviceId, startTimestamp, endTimestamp)
        }
    }

    // Temperature writes are handled by TemperatureUpsertTask, which is given the records and this
    // repository.
    override suspend fun upsertTemperature(records: List<TemperatureEntity>): Int =
        withContext(dispatcherProvider.io) {
            TemperatureUpsertTask(records, this@HealthRepositoryImpl)()
        }

    // Rows from observeRange pass through HeartRateDedupFlow. flowOn moves the DAO query and that
    // wrapper onto the IO dispatcher, while collectors keep their own context.
    override fun observeHeartRate(userId: Long, deviceId: String, startTime: Long, endTime: Long): Flow<List<HeartRateEntity>> =
        HeartRateDedupFlow(db.heartRateDao().observeRange(userId, deviceId, startTime, endTime)).flowOn(dispatcherProvider.io)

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
        BloodOxygenDedupFlow(db.bloodOxygenDao().observeRange(userId, deviceId, startTime, endTime)).flowOn(dispatcherProvider.io)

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
        BloodPressureDedupFlow(db.bloodPressureDao().observeRange(userId, deviceId, startTime, endTime)).flowOn(dispatcherProvider.io)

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

    // combine waits until both the session flow and the stage flow have emitted once, then
    // recomputes the score whenever either changes. The result may be null.
    override fun observeSleepScore(userId: Long, deviceId: String, startDate: String, endDate: String): Flow<SleepScoreResult?> =
        combine(
            observeSleep(userId, deviceId, startDate, endDate),
            observeSleepStagesByDate(userId, deviceId, startDate, endDate)
        ) { sessions, stages ->
            combineSleepScore(sessions, stages)
        }.flowOn(dispatcherProvider.io)

    // Invalid HRV values are dropped and one reading per timestamp is kept.
    override fun observeHrv(userId: Long, deviceId: String, startTime: Long, endTime: Long): Flow<List<HrvEntity>> =
        HrvMapFlow(db.hrvDao().observeRange(userId, deviceId, startTime, endTime)).flowOn(dispatcherProvider.io)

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

    // Blood sugar writes are delegated to UpsertBloodSugarBlock, invoked with the IO context's
    // scope.
    override suspend fun upsertBloodSugar(records: List<BloodSugarEntity>): Int =
        withContext(dispatcherProvider.io) {
            UpsertBloodSugarBlock(records, this@HealthRepositoryImpl)(this)
        }

    override suspend fun upsertPressure(records: List<PressureEntity>): Int = withContext(dispatcherProvider.io) {
        upsertPressureRecords(records)
    }

    // Rebuilds the blood sugar summary of every (user, device, day) that has at least one stored
    // reading, loading the whole table into memory. It returns how many summaries were written.
    override suspend fun rebuildBloodSugarDailySummaries(): Int = withContext(dispatcherProvider.io) {
        val allRecords = db.bloodSugarDao().getAll()
        // One summary per user, device and calendar day.
        val grouped = allRecords.groupBy { entity ->
            Triple(entity.userId, entity.deviceId, formatDateKey(entity.timestamp))
        }
        // mapNotNull drops any day whose rebuild returned null, which happens when the day's range
        // query finds no rows.
        val summaries = grouped.keys.mapNotNull { key ->
            rebuildBloodSugarDailySummary(
                userId = key.first,
                deviceId = key.second,
                dateKey = key.third
            )
        }
        // Logs the record and summary counts so a full rebuild can be checked after it runs.
        AppLogger.i(
            "BloodSugarSummary",
            "rebuild daily summaries: records=${allRecords.size}, summaries=${summaries.size}"
        )
        summaries.size
    }

    override fun observeBloodSugar(
        userId: Long,
        deviceId: String,
        startTime: Long,
        endTime: Long
    ): Flow<List<BloodSugarEntity>> =
        BloodSugarDedupFlow(db.bloodSugarDao().observeRange(userId, deviceId, startTime, endTime)).flowOn(dispatcherProvider.io)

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
        PressureMapFlow(db.pressureDao().observeRange(userId, deviceId, startTime, endTime)).flowOn(dispatcherProvider.io)

    override fun observePressureDailySummary(
        userId: Long,
        deviceId: String,
        startDate: String,
        endDate: String
    ): Flow<List<PressureDailySummaryEntity>> =
        db.pressureDailySummaryDao().observeRange(userId, deviceId, startDate, endDate)
            .flowOn(dispatcherProvider.io)

    // Reads the stored activity summary for today's local day key. The result is null when no row
    // exists yet.
    override suspend fun getTodayStepSummary(userId: Long, deviceId: String): StepSummary? =
        withContext(dispatcherProvider.io) {
            // The day key comes from formatDateKey, which is not the
            // activityDailySummaryRebuilder.dateKeyOf used by the realtime write path.
            val today = formatDateKey(System.currentTimeMillis())
            val summary = db.activityDailySummaryDao().getSummary(userId, deviceId, today)
            summary?.let {
                StepSummary(
                    totalSteps = it.totalSteps,
                    totalDistanceMeters = it.totalDistance,
                    totalCaloriesKcal = it.totalCalories,
                    updatedAt = it.updatedAt
                )
            }
        }

    // Four separate sums over sessions whose sleepDate equals today's key.
    override suspend fun getTodaySleepSummary(userId: Long, deviceId: String): SleepSummary? =
        withContext(dispatcherProvider.io) {
            val today = formatDateKey(System.currentTimeMillis())
            val total = db.sleepSessionDao().getTotalSleepMinutesBySleepDate(userId, deviceId, today)
            val deep = db.sleepSessionDao().getTotalDeepMinutesBySleepDate(userId, deviceId, today)
            val light = db.sleepSessionDao().getTotalLightMinutesBySleepDate(userId, deviceId, today)
            val rem = db.sleepSessionDao().getTotalRemMinutesBySleepDate(userId, deviceId, today)

            // The result is null only when all four sums are null. Any single missing sum is
            // reported as 0; for example, total 420 with rem null gives remMinutes 0.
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

    // Today's key is computed once when the flow is built, so a collector kept past midnight keeps
    // watching the earlier day.
    override fun observeTodayStepSummary(userId: Long, deviceId: String): Flow<StepSummary?> {
        val today = formatDateKey(System.currentTimeMillis())
        // getDayRange(today).second is the next local midnight, so the range runs from today's key
        // to tomorrow's key, and the first summary emitted is used.
        val endDate = formatDateKey(getDayRange(today).second)
        return db.activityDailySummaryDao()
            .observeRange(userId, deviceId, today, endDate)
            .map { summaries ->
                summaries.firstOrNull()?.let {
                    StepSummary(
                        totalSteps = it.totalSteps,
                        totalDistanceMeters = it.totalDistance,
                        totalCaloriesKcal = it.totalCalories,
                        updatedAt = it.updatedAt
                    )
                }
            }
            .flowOn(dispatcherProvider.io)
    }

    // This also fixes the day key when the flow is built. The sums are taken in memory from the
    // sessions emitted, and an empty list maps to null.
    override fun observeTodaySleepSummary(userId: Long, deviceId: String): Flow<SleepSummary?> {
        val today = formatDateKey(System.currentTimeMillis())
        return observeSleep(userId, deviceId, today, today)
            .map { sessions: List<SleepSessionEntity> ->
                if (sessions.isEmpty()) {
                    null
                } else {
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

    // Returns at most limit rows from the DAO's getRecent query for this user and device.
    override suspend fun getRecentHeartRate(userId: Long, deviceId: String, limit: Int): List<HeartRateEntity> =
        withContext(dispatcherProvider.io) {
            db.heartRateDao().getRecent(userId, deviceId, limit)
        }

    /**
     * 新增数据后创建或覆盖该 record_type 的上报任务。
     *
     * 已存在同类型任务时更新为待上报，否则新建任务。
     */
    internal suspend fun createSyncTasks(recordLocalIds: List<String>, recordType: String) {
        // An empty list returns early, so lastOrNull below always has a value here.
        if (recordLocalIds.isEmpty()) return

        val now = System.currentTimeMillis()
        // Only the newest id of the batch, meaning the last in list order, is recorded. The task
        // flags a record type for upload rather than listing each record.
        val lastLocalId = recordLocalIds.lastOrNull()

        // The task is looked up by record type alone; user and device are not part of the lookup.
        val existingTask = db.syncTaskDao().getByType(recordType)

        if (existingTask != null) {
            // 覆盖更新：重置为待上报状态
            db.syncTaskDao().markPending(
                recordType = recordType,
                latestRecordLocalId = lastLocalId,
                updatedAt = now
            )
        } else {
            // 创建新任务
            db.syncTaskDao().upsert(
                SyncTaskEntity(
                    recordType,
                    lastLocalId,
                    0,
                    0,
                    5,
                    null,
                    null,
                    now,
                    now
                )
            )
        }
    }

    // Formats in the default time zone, so a reading at 23:30 local time gets that local day's key
    // even when UTC is already on the next day.
    private fun formatDateKey(timestamp: Long): String = synchronized(dateFormat) { dateFormat.format(Date(timestamp)) }

    private fun getDayRange(dateKey: String): Pair<Long, Long> {
        // The parsed Date is local midnight of dateKey. A key that does not start with a parsable
        // date makes parse throw.
        val date = synchronized(dateFormat) { dateFormat.parse(dateKey)!! }
        val start = date.time
        // The span is fixed at 86_400_000 ms from local midnight. The end value is handed to the
        // DAO range queries as the upper bound of the day.
        val end = start + 24 * 60 * 60 * 1000
        return Pair(start, end)
    }

    // ============================================================
    // 心率每日汇总：按用户/设备/日期分组，加载当天相关的睡眠会话和阶段后计算
    // ============================================================

    internal suspend fun updateHeartRateDailySummary(records: List<HeartRateEntity>) {
        // The records only decide which days to rebuild; their values are not used, since each day
        // is recalculated from stored rows.
        val grouped = records.groupBy { Triple(it.userId, it.deviceId, formatDateKey(it.timestamp)) }

        grouped.forEach { (key, _) ->
            val (userId, deviceId, dateKey) = key
            // This range feeds both the sleep-session window below and the heart-rate queries in
            // calculateHeartRateDailySummary.
            val (dayStart, dayEnd) = getDayRange(dateKey)

            // 睡眠会话可能跨越午夜，查询范围前后各扩展 12 小时
            val sessions = db.sleepSessionDao().getRange(
                userId, deviceId, dayStart - 12 * 60 * 60 * 1000L, dayEnd + 12 * 60 * 60 * 1000L
            )
            // The stage query is skipped when no session falls in the widened window, and
            // calculateHeartRateDailySummary then sees no sleep ranges.
            val stages = if (sessions.isEmpty()) {
                emptyList()
            } else {
                db.sleepStageDao().getBySessions(userId, deviceId, sessions.map { it.localId })
            }

            // Passes all sessions found in the widened window, so sleep that started the previous
            // evening still shapes this day's awake and resting values.
            calculateHeartRateDailySummary(userId, deviceId, dateKey, sessions, stages)
        }
    }

    // ============================================================
    // 血氧每日汇总计算
    // ============================================================

    internal suspend fun updateBloodOxygenDailySummary(records: List<BloodOxygenEntity>) {
        // The incoming readings only decide which (user, device, day) summaries are rebuilt.
        val grouped = records.groupBy { Triple(it.userId, it.deviceId, formatDateKey(it.timestamp)) }

        grouped.forEach { (key, _) ->
            val (userId, deviceId, dateKey) = key
            val (dayStart, dayEnd) = getDayRange(dateKey)

            // Null aggregates from an empty day become 0, and the float average is truncated by
            // toInt when stored, so 97.8 becomes 97.
            val avg = db.bloodOxygenDao().getAvgSpo2(userId, deviceId, dayStart, dayEnd) ?: 0f
            val max = db.bloodOxygenDao().getMaxSpo2(userId, deviceId, dayStart, dayEnd) ?: 0
            val min = db.bloodOxygenDao().getMinSpo2(userId, deviceId, dayStart, dayEnd) ?: 0
            val count = db.bloodOxygenDao().countRange(userId, deviceId, dayStart, dayEnd)

            val now = System.currentTimeMillis()
            // The summary id comes from user, device, day and metric, so repeated rebuilds upsert
            // the same row. The entity carries uploadStatus 0 and createdAt = now on every
            // rebuild.
            db.bloodOxygenDailySummaryDao().upsert(
                BloodOxygenDailySummaryEntity(
                    localId = LocalIdGenerator.buildDailySummaryId(userId, deviceId, dateKey, "blood_oxygen"),
                    userId = userId,
                    deviceId = deviceId,
                    dateKey = dateKey,
                    avgSpo2 = avg.toInt(),
                    maxSpo2 = max,
                    minSpo2 = min,
                    count = count,
                    uploadStatus = 0,
                    createdAt = now,
                    updatedAt = now
                )
            )
        }
    }

    // ==================== Blood pressure daily summary ====================

    /**
     * Rebuilds the daily blood pressure summary for every day touched by [records].
     *
     * Records are grouped by userId + deviceId + date key (yyyy-MM-dd); for each group the
     * day's aggregates are queried and written with bloodPressureDailySummaryDao().upsert().
     */
    internal suspend fun updateBloodPressureDailySummary(records: List<BloodPressureEntity>) {
        val grouped = records.groupBy { entity ->
            Triple(entity.userId, entity.deviceId, formatDateKey(entity.timestamp))
        }

        grouped.forEach { (key, _) ->
            val (userId, deviceId, dateKey) = key
            val (startOfDay, endOfDay) = getDayRange(dateKey)

            // Seven separate queries run over the same day range. Null results become 0, and
            // averages are truncated when stored, so a systolic average of 121.6 is saved as 121.
            val avgSys = db.bloodPressureDao().getAvgSystolic(userId, deviceId, startOfDay, endOfDay) ?: 0f
            val avgDia = db.bloodPressureDao().getAvgDiastolic(userId, deviceId, startOfDay, endOfDay) ?: 0f
            val maxSys = db.bloodPressureDao().getMaxSystolic(userId, deviceId, startOfDay, endOfDay) ?: 0
            val maxDia = db.bloodPressureDao().getMaxDiastolic(userId, deviceId, startOfDay, endOfDay) ?: 0
            val minSys = db.bloodPressureDao().getMinSystolic(userId, deviceId, startOfDay, endOfDay) ?: 0
            val minDia = db.bloodPressureDao().getMinDiastolic(userId, deviceId, startOfDay, endOfDay) ?: 0
            val count = db.bloodPressureDao().countRange(userId, deviceId, startOfDay, endOfDay)

            val now = System.currentTimeMillis()
            // The id is deterministic per user, device, day and "blood_pressure", so this replaces
            // the day's earlier summary, and uploadStatus goes back to 0.
            db.bloodPressureDailySummaryDao().upsert(
                BloodPressureDailySummaryEntity(
                    localId = LocalIdGenerator.buildDailySummaryId(userId, deviceId, dateKey, "blood_pressure"),
                    userId = userId,
                    deviceId = deviceId,
                    dateKey = dateKey,
                    avgSystolic = avgSys.toInt(),
                    maxSystolic = maxSys,
                    minSystolic = minSys,
                    avgDiastolic = avgDia.toInt(),
                    maxDiastolic = maxDia,
                    minDiastolic = minDia,
                    count = count,
                    uploadStatus = 0,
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
    internal suspend fun updateSleepDailySummary(session: SleepSessionEntity) {
        // Fall back to the date derived from endTime when no sleep date is stored
        val date = session.sleepDate.ifBlank { SleepSessionEntity.calcSleepDate(session.endTime) }
        // Delegates to the date-based rebuild, which also retags sessions that end on that date.
        updateSleepDailySummaryByDate(session.userId, session.deviceId, date)
    }

    // Rebuilds one sleep summary from stored sessions whose sleepDate equals dateKey. The sums and
    // the count come from separate DAO queries.
    internal suspend fun updateSleepDailySummaryByDate(
        userId: Long,
        deviceId: String,
        dateKey: String
    ) {
        // Retagging runs first so that the sleepDate-based sums below include sessions that end on
        // dateKey but were stored under another date.
        normalizeSleepDateByEndTime(userId = userId, deviceId = deviceId, dateKey = dateKey)
        val total = db.sleepSessionDao().getTotalSleepMinutesBySleepDate(userId, deviceId, dateKey) ?: 0
        val deep = db.sleepSessionDao().getTotalDeepMinutesBySleepDate(userId, deviceId, dateKey) ?: 0
        val light = db.sleepSessionDao().getTotalLightMinutesBySleepDate(userId, deviceId, dateKey) ?: 0
        val rem = db.sleepSessionDao().getTotalRemMinutesBySleepDate(userId, deviceId, dateKey) ?: 0
        val awake = db.sleepSessionDao().getTotalAwakeMinutesBySleepDate(userId, deviceId, dateKey) ?: 0
        // The count is used as returned, while each minute sum falls back to 0 when its query
        // yields null.
        val count = db.sleepSessionDao().countBySleepDate(userId, deviceId, dateKey)
        val now = System.currentTimeMillis()
        val entity = SleepDailySummaryEntity(
            localId = LocalIdGenerator.buildDailySummaryId(userId, deviceId, dateKey, "sleep"),
            userId = userId,
            deviceId = deviceId,
            dateKey = dateKey,
            totalMinutes = total,
            deepMinutes = deep,
            lightMinutes = light,
            remMinutes = rem,
            awakeMinutes = awake,
            sessionCount = count,
            0,
            createdAt = now,
            updatedAt = now
        )
        // The summary id is built from user, device, dateKey and "sleep", so this overwrites the
        // day's previous summary row.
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
        // Selects sessions whose endTime falls in this day's range, regardless of the sleepDate
        // they carry.
        val sessionsByEndDate = db.sleepSessionDao().getByEndTimeRange(userId, deviceId, start, end)
        // A session's effective date is its stored sleepDate, or calcSleepDate(endTime) when the
        // stored value is blank. Sessions whose effective date differs from dateKey are retagged.
        val wronglyTagged = sessionsByEndDate.filter { (it.sleepDate.ifBlank { SleepSessionEntity.calcSleepDate(it.endTime) }) != dateKey }
        // When nothing needs retagging, no transaction is opened and nothing is logged.
        if (wronglyTagged.isEmpty()) return

        val now = System.currentTimeMillis()
        val sessionIds = wronglyTagged.map { it.localId }
        // The date change and markDirtyBatch share one transaction, so a retagged session is never
        // left without its updated timestamp from markDirtyBatch.
        db.withTransaction {
            // Sessions ending within this day belong to dateKey
            updateSleepDates(userId, deviceId, sessionIds, dateKey, now)
            db.sleepSessionDao().markDirtyBatch(userId, deviceId, sessionIds, now)
        }

        // The device id is passed through AppLogger.maskMac before it is logged.
        AppLogger.i(
            "HealthRepository",
            "sleepDate normalized by endTime: date=$dateKey, sessions=${sessionIds.size}, device=${AppLogger.maskMac(deviceId)}"
        )
    }

    // Rebuilds heart-rate summaries around one sleep. The day comes from the sleep start, sessions
    // are loaded with a 12-hour margin on either side, and every day those sessions span is
    // recomputed.
    internal suspend fun updateHeartRateDailySummaryForSleep(
        userId: Long,
        deviceId: String,
        sleepStartTime: Long
    ) {
        val dateKey = formatDateKey(sleepStartTime)
        val (start, end) = getDayRange(dateKey)
        // 12 hours in milliseconds: 12 * 60 * 60_000 = 43_200_000.
        val sleepSessionRange = 12 * 60 * 60_000L
        val sleepSessions = db.sleepSessionDao().getRange(
            userId = userId,
            deviceId = deviceId,
            startTime = start - sleepSessionRange,
            endTime = end + sleepSessionRange
        )
        val sleepStages = if (sleepSessions.isEmpty()) {
            emptyList()
        } else {
            db.sleepStageDao().getBySessions(
                userId = userId,
                deviceId = deviceId,
                sessionLocalIds = sleepSessions.map { it.localId }
            )
        }
        // The days rebuilt come from the loaded sessions, so they can include days other than
        // dateKey.
        updateHeartRateDailySummaryForSleepSessions(sleepSessions, sleepStages)
    }

    // Updates the daily heart rate summaries for the days covered by the given sleep sessions.
    internal suspend fun updateHeartRateDailySummaryForSleepSessions(
        sessions: List<SleepSessionEntity>,
        stages: List<SleepStageEntity>
    ) {
        // With no sessions there are no affected days, so nothing is recomputed.
        if (sessions.isEmpty()) {
            return
        }

        // User and device are taken from the first session. A list that mixed users or devices
        // would be summarised under the first one's ids.
        val userId = sessions.first().userId
        val deviceId = sessions.first().deviceId
        // Both start and end dates count, so a session from 23:00 to 07:00 touches two day keys
        // and both are rebuilt; distinct removes repeated keys.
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
            // Days with no stored heart rate are skipped, so saving sleep never creates an
            // all-zero heart-rate summary.
            if (heartRateCount == 0) {
                AppLogger.d("HeartRateDailySummary", "sleep saved but no HR data for date=$dateKey, skip HR summary update")
                return@forEach
            }

            // A session belongs to a day when it overlaps that day's range, so a 23:00 to 07:00
            // session counts for both days it spans.
            val sessionsForDate = sessions.filter { session ->
                session.startTime < dayEndMillis && session.endTime > dayStartMillis
            }
            // Stages are then kept only when their sessionLocalId is in this set.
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

    // Writes one heart-rate summary row for dateKey. Latest, average, max, min and count come from
    // the day's stored readings; the awake average comes from readings outside the given stages'
    // sleep ranges; resting comes from low readings inside those ranges.
    private suspend fun calculateHeartRateDailySummary(
        userId: Long,
        deviceId: String,
        dateKey: String,
        sessions: List<SleepSessionEntity>,
        stages: List<SleepStageEntity>,
    ) {
        val (dayStart, dayEnd) = getDayRange(dateKey)

        // latestBpm is the bpm of the last row getRange returns, or 0 when the day has no rows.
        db.heartRateDao().getRange(userId, deviceId, dayStart, dayEnd).let { heartRateRecords ->
            val latestBpm = heartRateRecords.lastOrNull()?.bpm ?: 0
            // The average is truncated toInt when stored, so 72.9 becomes 72.
            val avgBpm = db.heartRateDao().getAvgBpm(userId, deviceId, dayStart, dayEnd) ?: 0f
            val maxBpm = db.heartRateDao().getMaxBpm(userId, deviceId, dayStart, dayEnd) ?: 0
            val minBpm = db.heartRateDao().getMinBpm(userId, deviceId, dayStart, dayEnd) ?: 0
            val totalSamples = db.heartRateDao().countRange(userId, deviceId, dayStart, dayEnd)

            // 计算醒着平均心率（排除心率中的睡眠段）
            val firstSleepStart = sessions.minOfOrNull { it.startTime } ?: dayStart
            // With no sessions, the resting window falls back to the day itself. In every caller
            // shown here the stages are then empty too, so resting comes out as 0.
            val lastSleepEnd = sessions.maxOfOrNull { it.endTime } ?: dayEnd

            // 构建睡眠时间段列表（排除阶段类型 3）
            val sleepRanges = stages
                .filter { it.stageType != 3 }
                .map { Pair(it.startTime, it.endTime) }

            // The awake average uses only the day's readings that fall in no sleep range and have
            // bpm above 0. It is 0 when none qualify.
            val nonSleepingBpm = heartRateRecords.filter {
                !isInSleep(sleepRanges, it.timestamp) && it.bpm > 0
            }
            val nonSleepingAvgBpm = if (nonSleepingBpm.isNotEmpty()) {
                nonSleepingBpm.map { it.bpm }.average().toInt()
            } else 0

            // 计算静息心率（睡眠时段中的低位心率）
            db.heartRateDao().getRange(userId, deviceId, firstSleepStart, lastSleepEnd).let { allSleepHr ->
                val sleepHrinSleep = allSleepHr.filter {
                    // Only readings inside a sleep range with bpm above 0 count toward resting;
                    // the window alone is not enough.
                    isInSleep(sleepRanges, it.timestamp) && it.bpm > 0
                }
                // At least 5 in-sleep readings are needed; with fewer, resting is stored as 0.
                val restingBpm = if (sleepHrinSleep.size >= 5) {
                    // 取睡眠中第10%~20%分位的心率均值作为静息心率
                    val sorted = sleepHrinSleep.map { it.bpm }.sorted()
                    // With 20 readings sorted ascending, minWindow is 2 and maxWindow is 4, so the
                    // 3rd and 4th lowest are averaged. With 5 to 9 readings both bounds give index
                    // 0 only, so the single lowest value is used.
                    val minWindow = (sorted.size * 0.1).toInt().coerceAtLeast(0)
                    val maxWindow = (sorted.size * 0.2).toInt().coerceAtLeast(minWindow + 1)
                    // maxWindow is capped at the list size before subList, which keeps the upper
                    // index in range.
                    val windowBpms = sorted.subList(minWindow, maxWindow.coerceAtMost(sorted.size))
                    if (windowBpms.isNotEmpty()) windowBpms.average().toInt()
                    else sorted.take((sorted.size * 0.15).toInt().coerceAtLeast(3)).average().toInt()
                } else 0

                val now = System.currentTimeMillis()
                // Zeros in this row stand for no data; getTodayHeartRateSummaryFromDb turns them
                // back into null when it reads the row.
                db.heartRateDailySummaryDao().upsert(HeartRateDailySummaryEntity(
                    localId = LocalIdGenerator.buildDailySummaryId(userId, deviceId, dateKey, "heart_rate"),
                    userId = userId, deviceId = deviceId, dateKey = dateKey,
                    latestBpm = latestBpm, avgBpm = avgBpm.toInt(),
                    maxBpm = maxBpm, minBpm = minBpm,
                    awakeAvgBpm = nonSleepingAvgBpm,
                    restingBpm = restingBpm,
                    count = totalSamples,
                    uploadStatus = 0,
                    createdAt = now, updatedAt = now,
                ))

                AppLogger.d("HeartRateDailySummary", "date=$dateKey: latest=$latestBpm, avg=${avgBpm.toInt()}, max=$maxBpm, min=$minBpm, awakeAvg=$nonSleepingAvgBpm, resting=$restingBpm, count=$totalSamples, awakeRecords=${nonSleepingBpm.size}, sleepHRRecords=${sleepHrinSleep.size}")
            }
        }
    }

    // Half-open test: a reading exactly at a stage's start is in sleep, and one exactly at its end
    // is not.
    private fun isInSleep(ranges: List<Pair<Long, Long>>, timestamp: Long): Boolean {
        return ranges.any { timestamp >= it.first && timestamp < it.second }
    }

    // Rebuilds the daily HRV and temperature summaries for every user, device and day
    // found in the records given.
    internal suspend fun updateHrvDailySummary(records: List<HrvEntity>) {
        // Only the (user, device, day) keys of the incoming records are used.
        val grouped = records.groupBy { Triple(it.userId, it.deviceId, formatDateKey(it.timestamp)) }

        grouped.forEach { (key, _) ->
            val (userId, deviceId, dateKey) = key
            val (startTs, endTs) = getDayRange(dateKey)
            // Stored values are filtered with HrvValueFilter again, so count is the number of
            // valid rows in the day, not all rows.
            val hrvList = db.hrvDao().getRange(userId, deviceId, startTs, endTs)
                .filter { HrvValueFilter.isValid(it.hrvValue) }

            // average() of an empty list is NaN, which becomes 0.0. The stored average is
            // truncated toInt, so 48.7 becomes 48.
            val avgVal = hrvList.map { it.hrvValue }.average().takeIf { !it.isNaN() } ?: 0.0
            val maxVal = hrvList.map { it.hrvValue }.maxOrNull() ?: 0
            val minVal = hrvList.map { it.hrvValue }.minOrNull() ?: 0
            val now = System.currentTimeMillis()

            val dailySummary = HrvDailySummaryEntity(
                localId = LocalIdGenerator.buildDailySummaryId(userId, deviceId, dateKey, "hrv"),
                userId = userId,
                deviceId = deviceId,
                dateKey = dateKey,
                avgHrv = avgVal.toInt(),
                maxHrv = maxVal,
                minHrv = minVal,
                count = hrvList.size,
                uploadStatus = 0,
                updatedAt = now,
                createdAt = now
            )
            db.hrvDailySummaryDao().upsert(dailySummary)
        }
    }

    // Temperature summaries keep the float aggregates as returned, with 0f when the day has no
    // rows. count includes every stored row in the range.
    internal suspend fun updateTemperatureDailySummary(records: List<TemperatureEntity>) {
        val grouped = records.groupBy { Triple(it.userId, it.deviceId, formatDateKey(it.timestamp)) }

        grouped.forEach { (key, _) ->
            val (userId, deviceId, dateKey) = key
            val (startTs, endTs) = getDayRange(dateKey)

            val avgVal = db.temperatureDao().getAvgTemperature(userId, deviceId, startTs, endTs) ?: 0f
            val maxVal = db.temperatureDao().getMaxTemperature(userId, deviceId, startTs, endTs) ?: 0f
            val minVal = db.temperatureDao().getMinTemperature(userId, deviceId, startTs, endTs) ?: 0f
            val count = db.temperatureDao().countRange(userId, deviceId, startTs, endTs)
            val now = System.currentTimeMillis()

            val dailySummary = TemperatureDailySummaryEntity(
                localId = LocalIdGenerator.buildDailySummaryId(userId, deviceId, dateKey, "temperature"),
                userId = userId,
                deviceId = deviceId,
                dateKey = dateKey,
                avgTemperature = avgVal,
                maxTemperature = maxVal,
                minTemperature = minVal,
                count = count,
                uploadStatus = 0,
                updatedAt = now,
                createdAt = now
            )
            db.temperatureDailySummaryDao().upsert(dailySummary)
        }
    }

    // Computes a heart-rate summary for any time range straight from stored readings and writes
    // nothing. Fields without data are null rather than 0.
    override suspend fun getHeartRateSummary(userId: Long, deviceId: String, startTime: Long, endTime: Long): com.oblafen.ring.domain.repository.HeartRateSummary? = withContext(dispatcherProvider.io) {
        val records = db.heartRateDao().getRange(userId, deviceId, startTime, endTime)
        // A range with no readings returns null for the whole summary.
        if (records.isEmpty()) return@withContext null
        val latest = records.lastOrNull()?.bpm
        // 真实睡眠区间判定：心跳点时间戳落在任意睡眠 stage 时间范围内（排除 stageType 3）即视为睡眠期间。
        // 用闭开区间 [start, end)：start 含、end 不含。
        // 前后多取 12 小时窗口，覆盖跨天的睡眠。
        val extendedStart = startTime - 12 * 60 * 60 * 1000
        // 12 * 60 * 60 * 1000 is 43_200_000, which fits in Int before it is widened for the Long
        // arithmetic.
        val extendedEnd = endTime + 12 * 60 * 60 * 1000
        // The session window is widened so that a night starting before startTime or ending after
        // endTime still supplies its stages.
        val sleepSessions = db.sleepSessionDao().getRange(userId, deviceId, extendedStart, extendedEnd)
        val sleepStages = if (sleepSessions.isEmpty()) emptyList() else {
            db.sleepStageDao().getBySessions(userId, deviceId, sleepSessions.map { it.localId })
        }
        // Stages whose stageType is 3 are left out, so their time does not count as sleep for
        // either average.
        val sleepRanges: List<Pair<Long, Long>> = sleepStages
            .filter { it.stageType != 3 }
            .map { it.startTime to it.endTime }
        fun isInSleep(timestamp: Long): Boolean = sleepRanges.any { timestamp >= it.first && timestamp < it.second }
        // Awake readings are limited to [startTime, endTime] as queried, and bpm values of 0 or
        // below are ignored.
        val awakeRecords = records.filter { !isInSleep(it.timestamp) && it.bpm > 0 }
        // 清醒时心率平均值：仅聚合睡眠期间以外的心跳点。
        val sleepingAvgBpm = if (awakeRecords.isNotEmpty()) awakeRecords.map { it.bpm }.average().toInt() else null
        // 真静息心率：用扩展后的数据窗口查询到完整夜间样本后再二次过滤命中睡眠期间。
        // 取排序后 10%-20% 区间的平均值，该区间为空时取最低 15%（至少 3 个）的平均；忽略 bpm <= 0 的值。
        val restingWindowDao = db.heartRateDao().getRange(userId, deviceId, extendedStart, extendedEnd)
        // Sleep samples come from the extended window, so readings up to 12 hours outside the
        // requested range count toward resting when they fall inside a sleep stage.
        val sleepHrSamples = restingWindowDao.filter { isInSleep(it.timestamp) && it.bpm > 0 }
        // 最少 5 个样本才计算静息心率。
        // 不限定时段——只要传入的数据确实在睡眠时间内，就用这些数据计算。
        val minSleepSamples = 5
        // Fewer than 5 in-sleep samples leave resting as null.
        val resting = if (sleepHrSamples.size >= minSleepSamples) {
            val sorted = sleepHrSamples.map { it.bpm }.sorted()
            val n = sorted.size
            val startIdx = (n * 0.10).toInt().coerceAtLeast(0)
            // endIdx is at least startIdx + 1 and at most n. For example, n = 12 gives startIdx 1
            // and endIdx 2, so only the second-lowest value is averaged.
            val endIdx = (n * 0.20).toInt().coerceAtLeast(startIdx + 1).coerceAtMost(n)
            val bottom = sorted.subList(startIdx, endIdx)
            if (bottom.isNotEmpty()) bottom.average().toInt()
            else sorted.take((n * 0.15).toInt().coerceAtLeast(3)).average().toInt()
        } else null
        // The max is taken over all readings in range, without the bpm > 0 filter used for the
        // averages.
        val maxBpm = records.maxOfOrNull { it.bpm }
        AppLogger.d("HeartRateSummary", "summary: latest=$latest, max=$maxBpm, awakeAvg=$sleepingAvgBpm, " +
            "resting=$resting, totalRecords=${records.size}, awakeRecords=${awakeRecords.size}, " +
            "sleepHRRecords=${sleepHrSamples.size}, sleepSessions=${sleepSessions.size}, " +
            "realSleepRanges=${sleepRanges}")
        // latestBpm is the bpm of the last row in the range as returned by getRange.
        com.oblafen.ring.domain.repository.HeartRateSummary(
            latestBpm = latest,
            maxBpm = maxBpm,
            awakeAvgBpm = sleepingAvgBpm,
            restingBpm = resting,
        )
    }
    // Pressure summaries filter stored values with PressureValueFilter, so average, max, min and
    // count cover valid rows only.
    internal suspend fun updatePressureDailySummary(records: List<PressureEntity>) {
        records.groupBy { Triple(it.userId, it.deviceId, formatDateKey(it.timestamp)) }.forEach { (key, _) ->
            val (userId, deviceId, dateKey) = key
            val (dayStart, dayEnd) = getDayRange(dateKey)
            val dayRecords = db.pressureDao().getRange(userId, deviceId, dayStart, dayEnd).filter { PressureValueFilter.isValid(it.pressureValue) }
            // An empty day gives a NaN average, which becomes 0f, and max and min also fall back
            // to 0f.
            val avg = dayRecords.map { it.pressureValue }.average().takeIf { !it.isNaN() }?.toFloat() ?: 0f
            val max = dayRecords.maxOfOrNull { it.pressureValue } ?: 0f
            val min = dayRecords.minOfOrNull { it.pressureValue } ?: 0f
            val sampleCount = dayRecords.size
            val now = System.currentTimeMillis()
            db.pressureDailySummaryDao().upsert(
                PressureDailySummaryEntity(
                    localId = LocalIdGenerator.buildDailySummaryId(userId, deviceId, dateKey, "pressure"),
                    userId = userId,
                    deviceId = deviceId,
                    dateKey = dateKey,
                    avgPressure = avg,
                    maxPressure = max,
                    minPressure = min,
                    count = sampleCount,
                    uploadStatus = 0,
                    createdAt = now,
                    updatedAt = now
                )
            )
        }
    }

    // Each touched (user, device, day) is rebuilt through rebuildBloodSugarDailySummary. A day
    // whose range query finds no rows writes nothing.
    internal suspend fun updateBloodSugarDailySummary(records: List<BloodSugarEntity>) {
        records
            .groupBy { record ->
                Triple(record.userId, record.deviceId, formatDateKey(record.timestamp))
            }
            .forEach { (key, _) ->
                rebuildBloodSugarDailySummary(key.first, key.second, key.third)
            }
    }

    // Rebuilds one day's blood sugar summary with the rule resolved for that day. It returns the
    // saved summary, or null when the day has no stored readings.
    private suspend fun rebuildBloodSugarDailySummary(
        userId: Long,
        deviceId: String,
        dateKey: String,
    ): BloodSugarDailySummaryEntity? {
        // insertIgnore with the default rule rows is called on every rebuild, before any rule
        // lookup.
        ensureDefaultBloodSugarRules()
        val (startTime, endTime) = getDayRange(dateKey)
        val records = db.bloodSugarDao().getRange(userId, deviceId, startTime, endTime)
        // An empty day returns null before a rule is resolved, so any existing summary for that
        // day is left as it was.
        if (records.isEmpty()) return null

        // The rule is resolved per day, so days summarised under an older rule version keep that
        // version when they are rebuilt.
        val ruleConfig = resolveBloodSugarDailyRule(userId, deviceId, dateKey)
        // The stored rule's configJson is parsed by BloodSugarTrendCalculator into the rule passed
        // to calculateDailySummary.
        val dailyRule = BloodSugarTrendCalculator.parseDailyRule(ruleConfig.configJson)
        // The sample interval comes from the provider, whose default is 30. It is raised to at
        // least 1, so a provider returning 0 or a negative value is treated as 1.
        val summary = BloodSugarTrendCalculator.calculateDailySummary(
            userId = userId,
            deviceId = deviceId,
            dateKey = dateKey,
            dayStart = startTime,
            dayEnd = endTime,
            records = records,
            sampleIntervalMinutes = bloodSugarSampleIntervalMinutesProvider().coerceAtLeast(1),
            rule = dailyRule,
            algorithmVersion = ruleConfig.version,
        )
        // The summary computed by BloodSugarTrendCalculator is stored as returned; the calculator
        // also sets its id and fields.
        db.bloodSugarDailySummaryDao().upsert(summary)
        AppLogger.d(
            "BloodSugarSummary",
            "date=$dateKey, device=$deviceId, level=${summary.bloodSugarLevel}, trend=${summary.trendType}, valid=${summary.validCount}/${summary.totalCount}, completeness=${summary.dataCompleteness}",
        )
        return summary
    }

    // Prefers the rule version an existing summary was built with, then the active rule,
    // then the built-in default.
    private suspend fun resolveBloodSugarDailyRule(
        userId: Long,
        deviceId: String,
        dateKey: String,
    ): BloodSugarRuleConfigEntity {
        // Resolution only reads; the default rows are inserted separately by
        // ensureDefaultBloodSugarRules.
        val ruleConfigDao = db.bloodSugarRuleConfigDao()
        val existingSummary = db.bloodSugarDailySummaryDao().getByKey(userId, deviceId, dateKey)
        val version = existingSummary?.algorithmVersion
        // Both checks are needed: there may be no summary yet, or its algorithmVersion may be
        // null. A stored version whose rule row is missing falls through to the active rule.
        if (existingSummary != null && version != null) {
            val versionedRule = ruleConfigDao.getByVersion("daily", version)
            if (versionedRule != null) return versionedRule
        }
        ruleConfigDao.getActive("daily")?.let { return it }
        // first throws NoSuchElementException if the built-in defaults hold no rule of type
        // "daily".
        return BloodSugarRuleDefaults.entities().first { it.ruleType == "daily" }
    }

    private suspend fun ensureDefaultBloodSugarRules() {
        db.bloodSugarRuleConfigDao().insertIgnore(BloodSugarRuleDefaults.entities())
    }

    // Generic repeat filter shared by the metric writers. Records are grouped by user and device
    // in first-seen order. Within each group, history readings (measureMode 0, source
    // "device_history") are checked against realtime readings stored near their time range. The
    // result joins the groups in that order.
    internal suspend fun <T> filterRealtimeHistoryDuplicates(
        records: List<T>,
        metric: String,
        userIdOf: (T) -> Long,
        deviceIdOf: (T) -> String,
        sampleOf: (T) -> RealtimeHistoryDedupSample,
        fetchRealtime: suspend (Long, String, Long, Long) -> List<T>
    ): List<T> {
        // LinkedHashMap keeps groups in the order their first record appeared, so output order
        // follows input order group by group.
        val grouped = LinkedHashMap<Pair<Long, String>, MutableList<T>>()
        records.forEach { record ->
            grouped.getOrPut(userIdOf(record) to deviceIdOf(record)) { mutableListOf() }.add(record)
        }
        val result = mutableListOf<T>()
        // The history samples are rebuilt per group only to find the time span to query; the full
        // group is what gets filtered.
        grouped.values.forEach { groupRecords ->
            val historySamples = groupRecords.map(sampleOf).filter {
                it.measureMode == 0 && it.source == "device_history"
            }
            val minTimestamp = historySamples.minOfOrNull { it.timestamp }
            // A group with no history readings skips the lookup and passes through unchanged.
            val candidates = if (minTimestamp != null) {
                val maxTimestamp = historySamples.maxOf { it.timestamp }
                // Look up realtime records 10 s around the history range, clamped to the Long bounds
                val start = (minTimestamp - 10_000L).coerceAtLeast(0L)
                // History readings at 1_000_000 and 1_060_000 query from 990_000 to 1_070_001; one
                // extra millisecond is added to the upper bound. Near Long.MAX_VALUE the bound is
                // pinned there instead of overflowing.
                val end = if (maxTimestamp > Long.MAX_VALUE - 10_001L) {
                    Long.MAX_VALUE
                } else {
                    maxTimestamp + 10_000L + 1L
                }
                // Every record in a group shares the group's user and device, so the first one
                // supplies the query ids.
                val first = groupRecords.first()
                // A failed lookup is logged and yields null, and the elvis below then keeps the
                // whole group.
                val sameValueRealtime = runCatching {
                    fetchRealtime(userIdOf(first), deviceIdOf(first), start, end)
                }.onFailure { throwable ->
                    AppLogger.w(
                        "MeasurementDedup",
                        "metric=$metric realtime lookup failed, keep history: ${throwable.message}"
                    )
                }.getOrNull()
                // Stored realtime rows are mapped with the same sampleOf as the incoming ones, so
                // both sides use one comparison key format. The callback logs the timestamp gap of
                // each dropped history reading.
                sameValueRealtime?.map(sampleOf)
                    ?.let { realtimeSamples ->
                        RealtimeHistoryDeduplicator.filterHistoryDuplicates(
                            groupRecords,
                            realtimeSamples,
                            sampleOf
                        ) { historySample, realtimeSample ->
                            AppLogger.d(
                                "MeasurementDedup",
                                "metric=$metric dropped history matching realtime " +
                                    "ts=${realtimeSample.timestamp} " +
                                    "delta=${absoluteDelta(historySample.timestamp, realtimeSample.timestamp)}"
                            )
                        }
                    }
                    ?: groupRecords
            } else {
                // Without history readings there is nothing to compare, so the group is kept as
                // given.
                groupRecords
            }
            result += candidates
        }
        return result
    }

    // Wraps the fields compared during realtime and history matching; values becomes the valueKey,
    // so the list order must be the same for history and realtime samples.
    internal fun dedupSample(
        timestamp: Long,
        measureMode: Int,
        source: String,
        values: List<Long>
    ): RealtimeHistoryDedupSample {
        return RealtimeHistoryDedupSample(
            timestamp = timestamp,
            measureMode = measureMode,
            source = source,
            valueKey = values
        )
    }

    // Scales before rounding so fractional values compare at a fixed precision: 42.37f with
    // quantum 100 gives 4237.
    internal fun quantizedValue(value: Float, valueQuantum: Int): Long {
        return (value.toDouble() * valueQuantum).roundToLong()
    }

    // Absolute difference without calling abs on a subtraction; it is used only for the dedup log
    // line.
    internal fun absoluteDelta(left: Long, right: Long): Long {
        return if (left >= right) left - right else right - left
    }

    // Reads today's stored heart-rate summary instead of recomputing it. Stored zeros become null,
    // so a day with no qualifying sleep readings reports restingBpm as null.
    override suspend fun getTodayHeartRateSummaryFromDb(userId: Long, deviceId: String): HeartRateSummary? = withContext(dispatcherProvider.io) {
        // The calendar is truncated to local midnight. Formatting it gives the same key as
        // formatting the current time, because both use the default time zone.
        val todayCalendar = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val dateKey = formatDateKey(todayCalendar.timeInMillis)

        val todayEntity = db.heartRateDailySummaryDao().getSummary(userId, deviceId, dateKey)

        // Without a stored summary for today the result is null, even when raw readings exist;
        // getHeartRateSummary computes from raw rows instead.
        if (todayEntity != null) {
            AppLogger.d("HeartRateSummary", "from DB daily summary date=$dateKey: latest=${todayEntity.latestBpm}, max=${todayEntity.maxBpm}, awakeAvg=${todayEntity.awakeAvgBpm}, resting=${todayEntity.restingBpm}, count=${todayEntity.count}")
            HeartRateSummary(
                latestBpm = todayEntity.latestBpm.takeIf { it > 0 },
                maxBpm = todayEntity.maxBpm.takeIf { it > 0 },
                awakeAvgBpm = todayEntity.awakeAvgBpm.takeIf { it > 0 },
                restingBpm = todayEntity.restingBpm.takeIf { it > 0 }
            )
        } else {
            // 当日没有日汇总数据时返回 null
            AppLogger.d("HeartRateSummary", "no daily summary found for date=$dateKey, fallback to null")
            null
        }
    }

    // Blood lipid writes are delegated to upsertBloodLipidsRecords, which is given this repository
    // and the records.
    override suspend fun upsertBloodLipids(records: List<BloodLipidEntity>): Int = withContext(dispatcherProvider.io) {
        upsertBloodLipidsRecords(this@HealthRepositoryImpl, records)
    }

    // Uric acid writes are delegated to upsertUricAcidsBlock, and its count is returned.
    override suspend fun upsertUricAcids(records: List<UricAcidEntity>): Int = withContext(dispatcherProvider.io) {
        upsertUricAcidsBlock(records)
    }

    // Blood lipid and uric acid rows are emitted straight from the DAO, with no dedup wrapper, on
    // the IO dispatcher.
    override fun observeBloodLipids(userId: Long, deviceId: String, startTime: Long, endTime: Long): Flow<List<BloodLipidEntity>> =
        db.bloodLipidDao().observeRange(userId, deviceId, startTime, endTime)
            .flowOn(dispatcherProvider.io)

    override fun observeUricAcids(userId: Long, deviceId: String, startTime: Long, endTime: Long): Flow<List<UricAcidEntity>> =
        db.uricAcidDao().observeRange(userId, deviceId, startTime, endTime)
            .flowOn(dispatcherProvider.io)
}
