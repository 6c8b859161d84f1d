/*
 * Turns parsed BLE records from the ring into local database entities for one user and device, and
 * hands them to HealthRepository in batches. Most persist methods follow the same path: return
 * early on an empty list, check calibration through CalibrationGuard where needed, drop readings
 * that the matching value filter rejects, build entities keyed by a localId, then upsert and log a
 * count. persistComposite splits each multi-metric record into up to seven entity kinds and writes
 * each kind with its own upsert call. The class holds no mutable state of its own, and only blood
 * pressure and blood sugar writes depend on the calibration guard.
 */
package com.oblafen.ring.data.repository

import android.content.Context
import com.oblafen.ring.core.common.BloodOxygenValueFilter
import com.oblafen.ring.core.common.BloodPressureValueFilter
import com.oblafen.ring.core.common.BloodSugarValueFilter
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.common.HeartRateValueFilter
import com.oblafen.ring.core.common.HrvValueFilter
import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.core.common.PressureValueFilter
import com.oblafen.ring.core.common.SpotMetricValuePolicy
import com.oblafen.ring.core.common.TemperatureValueFilter
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.model.BleBloodLipidRecord
import com.oblafen.ring.data.ble.model.BleBloodOxygenRecord
import com.oblafen.ring.data.ble.model.BleBloodPressureRecord
import com.oblafen.ring.data.ble.model.BleCompositeRecord
import com.oblafen.ring.data.ble.model.BleHeartRateRecord
import com.oblafen.ring.data.ble.model.BlePressureRecord
import com.oblafen.ring.data.ble.model.BleSleepSession
import com.oblafen.ring.data.ble.model.BleSpotMetricRecord
import com.oblafen.ring.data.ble.model.BleStepRecord
import com.oblafen.ring.data.ble.model.BleUricAcidRecord
import com.oblafen.ring.data.ble.sync.SyncDataPersister
import com.oblafen.ring.data.local.entity.ActivityRecordEntity
import com.oblafen.ring.data.local.entity.BloodLipidEntity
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
import com.oblafen.ring.data.local.entity.UricAcidEntity
import com.oblafen.ring.data.user.CalibrationGuard
import com.oblafen.ring.domain.repository.HealthRepository

/**
 * Implements SyncDataPersister, and every method is suspend and writes through healthRepository,
 * so callers must be running in a coroutine.
 */
class DefaultSyncDataPersister(
    context: Context,
    private val healthRepository: HealthRepository,
    private val dispatcherProvider: DispatcherProvider
) : SyncDataPersister {

    /**
     * Built from the application context, so the guard keeps no reference to whatever
     * shorter-lived Context was passed in. It decides whether blood pressure and blood sugar
     * readings may be stored for a given user and device.
     */
    private val calibrationGuard = CalibrationGuard(context.applicationContext)

    companion object {
        // Tag passed to every AppLogger call in this class.
        private const val TAG = "DefaultSyncDataPersister"
    }


    /**
     * Handles the two spot-check kinds, blood lipid and uric acid, picked from a mixed list by
     * runtime type; records of any other subtype are ignored. Unlike the other methods there is no
     * empty-list guard and no value filter, so both upserts run even when both lists are empty.
     */
    override suspend fun persistSpotMetrics(
        userId: Long,
        deviceId: String,
        records: List<BleSpotMetricRecord>
    ) {
        // Taken once, so every entity in this batch shares the same createdAt and updatedAt,
        // whereas the other methods read the clock separately for each field.
        val now = System.currentTimeMillis()
        // The status string is the name of whatever SpotMetricValuePolicy returns for the
        // cholesterol value, lower-cased, so an upper-case constant name is stored in lower case.
        val lipids = records.filterIsInstance<BleBloodLipidRecord>().map {
            BloodLipidEntity(
                localId = LocalIdGenerator.buildHealthRecordId(userId, deviceId, "blood_lipid", it.timestamp, it.measureMode, it.source),
                userId = userId,
                deviceId = deviceId,
                timestamp = it.timestamp,
                totalCholesterolMmol = it.totalCholesterolMmol,
                status = SpotMetricValuePolicy.bloodLipidStatus(it.totalCholesterolMmol).name.lowercase(),
                measureMode = it.measureMode,
                source = it.source,
                createdAt = now,
                updatedAt = now
            )
        }
        // Same shape as the lipid mapping, but with uric_acid as the kind string, so the two kinds
        // never pass identical inputs to the id generator.
        val uricAcids = records.filterIsInstance<BleUricAcidRecord>().map {
            UricAcidEntity(
                localId = LocalIdGenerator.buildHealthRecordId(userId, deviceId, "uric_acid", it.timestamp, it.measureMode, it.source),
                userId = userId,
                deviceId = deviceId,
                timestamp = it.timestamp,
                uricAcidUmol = it.uricAcidUmol,
                status = SpotMetricValuePolicy.uricAcidStatus(it.uricAcidUmol).name.lowercase(),
                measureMode = it.measureMode,
                source = it.source,
                createdAt = now,
                updatedAt = now
            )
        }
        // The two writes are separate calls; if the lipid upsert throws, the uric acid upsert does
        // not run.
        healthRepository.upsertBloodLipids(lipids)
        healthRepository.upsertUricAcids(uricAcids)

        AppLogger.d(TAG, "persistSpotMetrics: lipid=${lipids.size}, uricAcid=${uricAcids.size}")
    }

    /**
     * Each step record becomes one activity row, and missing optional fields fall back to defaults
     * rather than dropping the record.
     */
    override suspend fun persistSteps(userId: Long, deviceId: String, records: List<BleStepRecord>) {
        if (records.isEmpty()) return
        // A null endTime makes the interval a single instant at startTime, and that end value also
        // feeds the localId. Null distance becomes 0, and calories are truncated by toInt, so 12.9
        // kcal is stored as 12 and null as 0.
        val entities = records.map { record ->
            val end = record.endTime ?: record.startTime
            ActivityRecordEntity(
                localId = LocalIdGenerator.buildStepRecordId(userId, deviceId, "activity", record.startTime, end, record.source),
                userId = userId,
                deviceId = deviceId,
                startTime = record.startTime,
                endTime = end,
                steps = record.steps,
                distanceMeters = record.distanceMeters ?: 0,
                caloriesKcal = (record.caloriesKcal ?: 0.0).toInt(),
                source = record.source,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis()
            )
        }
        // Entities go to the repository without value filtering or localId dedupe, unlike the
        // heart-rate style methods below.
        healthRepository.upsertSteps(entities)
        AppLogger.d(TAG, "persistSteps: ${entities.size} records saved")
    }

    /**
     * Builds one session row plus its stage rows for each sleep session, and writes them together
     * in a single repository call.
     */
    override suspend fun persistSleep(userId: Long, deviceId: String, sessions: List<BleSleepSession>) {
        if (sessions.isEmpty()) return
        // The session id is a plain template of the device and both ends, so device D1 with start
        // 1000 and end 5000 gives sleep_D1_1000_5000. userId is not part of it.
        val entitiesAndStages = sessions.map { session ->
            val sessionId = "sleep_${deviceId}_${session.startTime}_${session.endTime}"
            // sleepDate 按结束时间（醒来时刻）分桶
            val sleepDate = SleepSessionEntity.calcSleepDate(session.endTime)
            val sessionEntity = SleepSessionEntity(
                localId = sessionId,
                userId = userId,
                deviceId = deviceId,
                startTime = session.startTime,
                endTime = session.endTime,
                totalMinutes = session.totalMinutes,
                deepMinutes = session.deepMinutes,
                lightMinutes = session.lightMinutes,
                remMinutes = session.remMinutes,
                awakeMinutes = session.awakeMinutes,
                source = session.source,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis(),
                sleepDate = sleepDate
            )
            // Stage ids combine device, stage start and stage type, and each stage points back to
            // its session through sessionLocalId. Duration uses integer division of milliseconds,
            // so a 150_000 ms stage counts as 2 minutes and anything under one minute counts as 0.
            val stages = session.stages.map { stage ->
                SleepStageEntity(
                    localId = "sleep_stage_${deviceId}_${stage.startTime}_${stage.stageType}",
                    sessionLocalId = sessionId,
                    userId = userId,
                    deviceId = deviceId,
                    stageType = stage.stageType,
                    startTime = stage.startTime,
                    endTime = stage.endTime,
                    durationMinutes = ((stage.endTime - stage.startTime) / 60_000).toInt(),
                    // sleepDate 与 session 一致
                    sleepDate = sleepDate
                )
            }
            Pair(sessionEntity, stages)
        }
        // Sessions and stages are split into two flat lists only after mapping, so each stage
        // keeps the session id it was built with.
        val sessionEntities = entitiesAndStages.map { it.first }
        val stageEntities = entitiesAndStages.flatMap { it.second }
        // Both lists go to one repository call rather than two separate upserts.
        healthRepository.upsertSleepSessions(sessionEntities, stageEntities)
        AppLogger.d(TAG, "persistSleep: ${sessions.size} sessions saved")
    }

    /**
     * Filters readings with HeartRateValueFilter and logs each rejected value, then converts the
     * rest and removes localId duplicates before a single upsert.
     */
    override suspend fun persistHeartRate(userId: Long, deviceId: String, records: List<BleHeartRateRecord>) {
        if (records.isEmpty()) return

        // Step 1: Filter out invalid values
        val validRecords = records.filter { record ->
            val isValid = HeartRateValueFilter.isValidBpm(record.bpm)
            if (!isValid) {
                AppLogger.w(TAG, "persistHeartRate: drop invalid ${HeartRateValueFilter.invalidReason(record.bpm)}")
            }
            isValid
        }

        // If every reading was rejected, nothing is written and no summary line is logged.
        if (validRecords.isEmpty()) return

        // Step 2: Convert to entities
        val entities = validRecords.map { record ->
            HeartRateEntity(
                localId = LocalIdGenerator.buildHealthRecordId(userId, deviceId, "heart_rate", record.timestamp, record.measureMode, record.source),
                userId = userId,
                deviceId = deviceId,
                timestamp = record.timestamp,
                bpm = record.bpm,
                measureMode = record.measureMode,
                source = record.source,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis()
            )
        }

        // Step 3: Deduplicate by localId (keep first occurrence)
        val deduped = entities.distinctBy { it.localId }

        // distinctBy keeps the first entity for each localId, so two readings with matching id
        // inputs collapse to the earlier one in list order.
        healthRepository.upsertHeartRates(deduped)
        // The second number counts the input before filtering, so 10 records with 2 invalid and 1
        // duplicate are logged as 7/10.
        AppLogger.d(TAG, "persistHeartRate: ${deduped.size}/${records.size} records saved after filter+dedupe")
    }

    /**
     * Same filter, convert and dedupe sequence as persistHeartRate, applied to SpO2 with
     * blood_oxygen as the kind string.
     */
    override suspend fun persistBloodOxygen(userId: Long, deviceId: String, records: List<BleBloodOxygenRecord>) {
        if (records.isEmpty()) return

        // Step 1: Filter out invalid values
        val validRecords = records.filter { record ->
            val isValid = BloodOxygenValueFilter.isValidSpo2(record.spo2)
            if (!isValid) {
                AppLogger.w(TAG, "persistBloodOxygen: drop invalid ${BloodOxygenValueFilter.invalidReason(record.spo2)}")
            }
            isValid
        }

        if (validRecords.isEmpty()) return

        // Step 2: Convert to entities
        val entities = validRecords.map { record ->
            BloodOxygenEntity(
                localId = LocalIdGenerator.buildHealthRecordId(userId, deviceId, "blood_oxygen", record.timestamp, record.measureMode, record.source),
                userId = userId,
                deviceId = deviceId,
                timestamp = record.timestamp,
                spo2 = record.spo2,
                measureMode = record.measureMode,
                source = record.source,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis()
            )
        }

        // Step 3: Deduplicate by localId (keep first occurrence)
        val deduped = entities.distinctBy { it.localId }

        healthRepository.upsertBloodOxygen(deduped)
        AppLogger.d(TAG, "persistBloodOxygen: ${deduped.size}/${records.size} records saved after filter+dedupe")
    }

    /**
     * Gated by calibration, then the same filter, convert and dedupe sequence as the heart-rate
     * path, with validity judged on systolic and diastolic together.
     */
    override suspend fun persistBloodPressure(userId: Long, deviceId: String, records: List<BleBloodPressureRecord>) {
        if (records.isEmpty()) return

        // The calibration check comes before filtering and rejects the whole batch at once, so
        // when it fails no record is validated or stored.
        if (!calibrationGuard.canMeasureBloodPressure(userId, deviceId)) {
            AppLogger.w(TAG, "persistBloodPressure skipped: calibration not synced")
            return
        }

        // Step 1: Filter out invalid values
        val validRecords = records.filter { record ->
            val isValid = BloodPressureValueFilter.isValid(record.systolic, record.diastolic)
            if (!isValid) {
                AppLogger.w(TAG, "persistBloodPressure: drop invalid ${BloodPressureValueFilter.invalidReason(record.systolic, record.diastolic)}")
            }
            isValid
        }

        if (validRecords.isEmpty()) return

        // Step 2: Convert to entities
        val entities = validRecords.map { record ->
            BloodPressureEntity(
                localId = LocalIdGenerator.buildHealthRecordId(userId, deviceId, "blood_pressure", record.timestamp, record.measureMode, record.source),
                userId = userId,
                deviceId = deviceId,
                timestamp = record.timestamp,
                systolic = record.systolic,
                diastolic = record.diastolic,
                heartRate = null,
                measureMode = record.measureMode,
                source = record.source,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis()
            )
        }

        // Step 3: Deduplicate by localId (keep first occurrence)
        val deduped = entities.distinctBy { it.localId }

        // Every entity built by this method is stored with a null heartRate.
        healthRepository.upsertBloodPressure(deduped)
        AppLogger.d(TAG, "persistBloodPressure: ${deduped.size}/${records.size} records saved after filter+dedupe")
    }

    /**
     * Filters on pressureValue only. The other indices in each record are copied through
     * unchecked, apart from HRV.
     */
    override suspend fun persistPressure(userId: Long, deviceId: String, records: List<BlePressureRecord>) {
        if (records.isEmpty()) return

        // Step 1: Filter out invalid values
        val validRecords = records.filter { record ->
            val isValid = PressureValueFilter.isValid(record.pressureValue)
            if (!isValid) {
                AppLogger.w(TAG, "persistPressure: drop invalid ${PressureValueFilter.invalidReason(record.pressureValue)}")
            }
            isValid
        }

        // In the mapping below, a rejected HRV value does not drop the record: takeIf turns it
        // into null and the elvis operator stores 0f in its place.
        if (validRecords.isEmpty()) return

        // Step 2: Convert to entities
        val entities = validRecords.map { record ->
            PressureEntity(
                localId = LocalIdGenerator.buildHealthRecordId(userId, deviceId, "pressure", record.timestamp, record.measureMode, record.source),
                userId = userId,
                deviceId = deviceId,
                timestamp = record.timestamp,
                pressureValue = record.pressureValue,
                loadIndex = record.loadIndex,
                hrvValue = record.hrvValue.takeIf { HrvValueFilter.isValid(it) } ?: 0f,  // 过滤无效 HRV 值
                bodyIndex = record.bodyIndex,
                sympatheticIndex = record.sympatheticIndex,
                sdnn = record.sdnn,
                maximalOxygenIntake = record.maximalOxygenIntake,
                measureMode = record.measureMode,
                source = record.source,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis()
            )
        }

        // Step 3: Deduplicate by localId (keep first occurrence)
        val deduped = entities.distinctBy { it.localId }

        healthRepository.upsertPressure(deduped)
        // The log text mentions only dedupe, but the count also reflects readings dropped by the
        // pressure filter.
        AppLogger.d(TAG, "persistPressure: ${deduped.size}/${records.size} records saved after dedupe")
    }

    /**
     * Each composite record can carry several optional metrics. Each non-null one is validated on
     * its own and collected into a per-kind list, so one bad field does not discard the others in
     * the same record.
     */
    override suspend fun persistComposite(userId: Long, deviceId: String, records: List<BleCompositeRecord>) {
        if (records.isEmpty()) return
        
        // 提取各个字段
        val heartRates = mutableListOf<HeartRateEntity>()
        val bloodOxygens = mutableListOf<BloodOxygenEntity>()
        val bloodPressures = mutableListOf<BloodPressureEntity>()
        val hrvRecords = mutableListOf<HrvEntity>()
        val temperatures = mutableListOf<TemperatureEntity>()
        val steps = mutableListOf<ActivityRecordEntity>()
        val bloodSugars = mutableListOf<BloodSugarEntity>()
        // Both calibration answers are fetched once before the loop and reused for every record in
        // the batch.
        val allowBloodPressure = calibrationGuard.canMeasureBloodPressure(userId, deviceId)
        val allowBloodSugar = calibrationGuard.canMeasureBloodSugar(userId, deviceId)
        
        // idx is the record's position in this batch and becomes part of the temperature and step
        // ids below.
        for ((idx, record) in records.withIndex()) {
            AppLogger.d(TAG, "persistComposite: record[$idx] bloodSugar=${record.bloodSugar}")
            // 心率
            record.heartRate?.let { hr ->
                if (HeartRateValueFilter.isValidBpm(hr)) {
                    // Composite readings use measureMode 0 in both the id and the entity, with the
                    // same heart_rate kind string as persistHeartRate. So a composite reading and
                    // a separate heart-rate record with equal timestamp, mode 0 and source pass
                    // identical inputs to the id generator. Invalid values are dropped without a
                    // log line.
                    heartRates.add(HeartRateEntity(
                        localId = LocalIdGenerator.buildHealthRecordId(userId, deviceId, "heart_rate", record.timestamp, 0, record.source),
                        userId = userId,
                        deviceId = deviceId,
                        timestamp = record.timestamp,
                        bpm = hr,
                        measureMode = 0,
                        source = record.source,
                        createdAt = System.currentTimeMillis(),
                        updatedAt = System.currentTimeMillis()
                    ))
                }
            }
            
            // 血氧
            record.spo2?.let { spo2 ->
                if (BloodOxygenValueFilter.isValidSpo2(spo2)) {
                    // Same pattern as heart rate: a rejected SpO2 value is skipped silently.
                    bloodOxygens.add(BloodOxygenEntity(
                        localId = LocalIdGenerator.buildHealthRecordId(userId, deviceId, "blood_oxygen", record.timestamp, 0, record.source),
                        userId = userId,
                        deviceId = deviceId,
                        timestamp = record.timestamp,
                        spo2 = spo2,
                        measureMode = 0,
                        source = record.source,
                        createdAt = System.currentTimeMillis(),
                        updatedAt = System.currentTimeMillis()
                    ))
                }
            }

            // 血压
            record.systolic?.let { systolic ->
                record.diastolic?.let { diastolic ->
                    if (BloodPressureValueFilter.isValid(systolic, diastolic)) {
                        // Blood pressure is only considered when both systolic and diastolic are
                        // present and valid. Calibration is checked after validity, so the skip
                        // warning is logged once per valid reading rather than once per batch.
                        if (allowBloodPressure) {
                            bloodPressures.add(BloodPressureEntity(
                                localId = LocalIdGenerator.buildHealthRecordId(userId, deviceId, "blood_pressure", record.timestamp, 0, record.source),
                                userId = userId,
                                deviceId = deviceId,
                                timestamp = record.timestamp,
                                systolic = systolic,
                                diastolic = diastolic,
                                heartRate = null,
                                measureMode = 0,
                                source = record.source,
                                createdAt = System.currentTimeMillis(),
                                updatedAt = System.currentTimeMillis()
                            ))
                        } else {
                            AppLogger.w(TAG, "persistComposite bloodPressure skipped: calibration not synced")
                        }
                    }
                }
            }

            // HRV
            record.hrv?.let { hrv ->
                if (!HrvValueFilter.isValid(hrv)) {
                    // Rejected HRV values are logged. Accepted ones carry cvrr along unchecked,
                    // whatever its value.
                    AppLogger.w(TAG, "persistComposite: drop invalid ${HrvValueFilter.invalidReason(hrv)}")
                } else hrvRecords.add(HrvEntity(
                    localId = LocalIdGenerator.buildHealthRecordId(userId, deviceId, "hrv", record.timestamp, 0, record.source),
                    userId = userId,
                    deviceId = deviceId,
                    timestamp = record.timestamp,
                    hrvValue = hrv,
                    cvrrValue = record.cvrr,
                    measureMode = 0,
                    source = record.source,
                    createdAt = System.currentTimeMillis(),
                    updatedAt = System.currentTimeMillis()
                ))
            }
            
            // 温度
            record.temperature?.let { temp ->
                // 按摄氏度处理
                val celsius = temp
                // The raw value is taken as Celsius with no conversion and narrowed to Float for
                // storage. Values the filter rejects are logged together with their timestamp.
                if (TemperatureValueFilter.isValidCelsius(celsius)) {
                    // This id is a template of device, timestamp and batch position rather than a
                    // LocalIdGenerator id, so the same reading at a different position in a later
                    // batch produces a different id.
                    temperatures.add(TemperatureEntity(
                        localId = "comp_temp_${deviceId}_${record.timestamp}_$idx",
                        userId = userId,
                        deviceId = deviceId,
                        timestamp = record.timestamp,
                        temperature = celsius.toFloat(),
                        measureMode = 0,
                        source = record.source,
                        createdAt = System.currentTimeMillis(),
                        updatedAt = System.currentTimeMillis()
                    ))
                } else {
                    AppLogger.w(TAG, "persistComposite: invalid temperature=$temp, skip timestamp=${record.timestamp}")
                }
            }
            
            // 步数
            record.steps?.let { step ->
                if (step > 0) { // 步数需要 > 0
                    // Only positive counts are stored; zero and negative counts are skipped
                    // silently. Start and end are both the record timestamp, and distance and
                    // calories are fixed at 0.
                    steps.add(ActivityRecordEntity(
                        localId = "comp_step_${deviceId}_${record.timestamp}_$idx",
                        userId = userId,
                        deviceId = deviceId,
                        startTime = record.timestamp,
                        endTime = record.timestamp,
                        steps = step,
                        distanceMeters = 0,
                        caloriesKcal = 0,
                        source = record.source,
                        createdAt = System.currentTimeMillis(),
                        updatedAt = System.currentTimeMillis()
                    ))
                }
            }
            
            // 血糖
            record.bloodSugar?.let { bloodSugarValue ->
                if (!allowBloodSugar) {
                    AppLogger.w(TAG, "persistComposite bloodSugar skipped: calibration not synced")
                    // return@let leaves only this let block, so the loop moves on to the remaining
                    // fields and records. Calibration is checked before validity, so readings from
                    // an uncalibrated device are never validated.
                    return@let
                }
                if (!BloodSugarValueFilter.isValidRaw(bloodSugarValue)) {
                    AppLogger.w(TAG, "persistComposite: drop invalid ${BloodSugarValueFilter.invalidReasonRaw(bloodSugarValue)}")
                    return@let
                }
                // The raw reading is converted twice, once to mmol/L and once to mg/dL, and the
                // status is derived from the mmol value.
                val bloodSugarMmol = BloodSugarValueFilter.rawToMmolL(bloodSugarValue)
                bloodSugars.add(BloodSugarEntity(
                    localId = LocalIdGenerator.buildHealthRecordId(userId, deviceId, "blood_sugar", record.timestamp, 0, record.source),
                    userId = userId,
                    deviceId = deviceId,
                    timestamp = record.timestamp,
                    bloodSugarMgDl = BloodSugarValueFilter.rawToMgDl(bloodSugarValue),
                    bloodSugarMmol = bloodSugarMmol,
                    bloodSugarStatus = BloodSugarStatus.fromMmol(bloodSugarMmol),
                    measureMode = 0,
                    source = record.source,
                    createdAt = System.currentTimeMillis(),
                    updatedAt = System.currentTimeMillis()
                ))
            }
        }
        
        // 批量保存
        if (heartRates.isNotEmpty()) {
            // Each kind is written only when its list is non-empty, in a fixed order. An exception
            // from one upsert stops every later kind, while the kinds already written stay
            // written.
            healthRepository.upsertHeartRates(heartRates)
        }
        if (bloodOxygens.isNotEmpty()) {
            healthRepository.upsertBloodOxygen(bloodOxygens)
        }
        if (bloodPressures.isNotEmpty()) {
            healthRepository.upsertBloodPressure(bloodPressures)
        }
        if (hrvRecords.isNotEmpty()) {
            healthRepository.upsertHrv(hrvRecords)
        }
        if (temperatures.isNotEmpty()) {
            healthRepository.upsertTemperature(temperatures)
        }
        if (steps.isNotEmpty()) {
            healthRepository.upsertSteps(steps)
        }
        AppLogger.d(TAG, "persistComposite: bloodSugars.size=${bloodSugars.size}")
        if (bloodSugars.isNotEmpty()) {
            healthRepository.upsertBloodSugar(bloodSugars)
        }
        
        // The count is of input records, not rows written, since one record can yield anywhere
        // from zero to seven entities.
        AppLogger.d(TAG, "persistComposite: ${records.size} records processed")
    }
}
