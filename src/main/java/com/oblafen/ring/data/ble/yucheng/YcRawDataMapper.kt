/*
 * Turns the loosely typed maps reported by the ring's BLE layer into typed records for spot
 * metrics, heart rate, blood oxygen, blood pressure, pressure, steps, sleep, composite readings
 * and blood sugar. Each mapper reads a timestamp and a value from a list of alternative keys and
 * keeps the first one that holds a Number. It then rejects the reading through isValidTimestamp or
 * isValidInterval, which allow only the last ten days up to now, and through the value filters in
 * core.common, logging why a reading was dropped. The list variants map every entry and drop
 * nulls, and extractDataList pulls those entries out of a container map. The object keeps no
 * mutable state; only the clock reading changes between calls.
 */
package com.oblafen.ring.data.ble.yucheng

import com.oblafen.ring.core.common.BloodOxygenValueFilter
import com.oblafen.ring.core.common.BloodPressureValueFilter
import com.oblafen.ring.core.common.BloodSugarValueFilter
import com.oblafen.ring.core.common.HeartRateValueFilter
import com.oblafen.ring.core.common.HrvValueFilter
import com.oblafen.ring.core.common.PressureValueFilter
import com.oblafen.ring.core.common.SpotMetricValuePolicy
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.model.BleBloodLipidRecord
import com.oblafen.ring.data.ble.model.BleBloodOxygenRecord
import com.oblafen.ring.data.ble.model.BleBloodPressureRecord
import com.oblafen.ring.data.ble.model.BleBloodSugarRecord
import com.oblafen.ring.data.ble.model.BleCompositeRecord
import com.oblafen.ring.data.ble.model.BleHeartRateRecord
import com.oblafen.ring.data.ble.model.BlePressureRecord
import com.oblafen.ring.data.ble.model.BleSleepSession
import com.oblafen.ring.data.ble.model.BleSleepStage
import com.oblafen.ring.data.ble.model.BleSpotMetricRecord
import com.oblafen.ring.data.ble.model.BleStepRecord
import com.oblafen.ring.data.ble.model.BleUricAcidRecord

object YcRawDataMapper {

    private const val TAG = "YcRawDataMapper"

    /**
     * 历史记录的回溯窗口（10 天），早于此时间的时间戳会被丢弃。
     */
    private const val HISTORY_LOOKBACK_MILLIS = 10L * 24L * 60L * 60L * 1000L

    // ═══════════ 即时测量映射 ═══════════

    fun mapSpotMetrics(rawList: List<Map<String, Any>>): List<BleSpotMetricRecord> {
        // One raw entry can produce up to two records, a uric acid record and a blood lipid
        // record, each created only when its own value passes SpotMetricValuePolicy.
        val records = mutableListOf<BleSpotMetricRecord>()
        for (raw in rawList) {
            // Time keys are tried in the order startTime, timeStamp, time; an entry with none of
            // them is skipped without logging.
            val t = (raw["startTime"] as? Number)?.toLong()
                ?: (raw["timeStamp"] as? Number)?.toLong()
                ?: (raw["time"] as? Number)?.toLong()
                ?: continue
            if (!isValidTimestamp(t, "spot_metric", raw)) continue
            // The lipid and uric acid models each fall back to measureMode, which itself defaults
            // to 0.
            val measureMode = (raw["measureMode"] as? Number)?.toInt() ?: 0
            val bloodFatModel = (raw["bloodFatModel"] as? Number)?.toInt() ?: measureMode
            val uricAcidModel = (raw["uricAcidModel"] as? Number)?.toInt() ?: measureMode

            (raw["uricAcid"] as? Number)?.toDouble()
                ?.takeIf { SpotMetricValuePolicy.isValidUricAcid(it) }
                ?.let { records.add(BleUricAcidRecord(t, it, uricAcidModel)) }

            val chI = (raw["cholesterolInteger"] as? Number)?.toInt()
            val chF = (raw["cholesterolFloat"] as? Number)?.toInt() ?: 0
            // Cholesterol is the integer part plus the float part read as hundredths: 4 and 56
            // give 4.56, while 4 and 5 give 4.05. A missing integer part means no lipid record,
            // and a missing float part counts as .00.
            val chol = chI?.let { it + chF / 100.0 }
            chol?.takeIf { SpotMetricValuePolicy.isValidBloodLipid(it) }
                ?.let { records.add(BleBloodLipidRecord(t, it, bloodFatModel)) }
        }

        // 同一批结果中按类型+时间去重
        return records.distinctBy { "${it::class.simpleName}_${it.timestamp}" }
    }

    /**
     * Entries that map to null are silently left out, so the output can be shorter than the input.
     */
    fun mapHeartRateList(rawList: List<Map<String, Any>>): List<BleHeartRateRecord> =
        rawList.mapNotNull { mapHeartRate(it) }

    /**
     * A missing timestamp or value returns null without a log line. The timestamp window is
     * checked before the bpm range, so an out-of-window reading is logged as a timestamp drop even
     * when its value is also bad.
     */
    fun mapHeartRate(raw: Map<String, Any?>): BleHeartRateRecord? {
        val t = (raw["heartStartTime"] as? Number)?.toLong()
            ?: (raw["timeStamp"] as? Number)?.toLong()
            ?: (raw["startTimeStamp"] as? Number)?.toLong()
            ?: return null
        val v = (raw["heartValue"] as? Number)?.toInt()
            ?: (raw["heartRate"] as? Number)?.toInt()
            ?: return null
        if (!isValidTimestamp(t, "heart_rate", raw)) return null
        if (!HeartRateValueFilter.isValidBpm(v)) {
            AppLogger.w(TAG, "drop heart_rate: ${HeartRateValueFilter.invalidReason(v)}, raw=$raw")
            return null
        }
        // "mode" wins over "measureMode" when both are present, and 0 is used when neither is.
        val mode = (raw["mode"] as? Number)?.toInt()
            ?: (raw["measureMode"] as? Number)?.toInt()
            ?: 0
        return BleHeartRateRecord(t, v, mode)
    }

    fun mapBloodOxygenList(rawList: List<Map<String, Any>>): List<BleBloodOxygenRecord> =
        rawList.mapNotNull { mapBloodOxygen(it) }

    /**
     * The SpO2 value is searched under six keys in a fixed order, so if several are present the
     * earliest key in the chain decides the value.
     */
    fun mapBloodOxygen(raw: Map<String, Any?>): BleBloodOxygenRecord? {
        val t = (raw["timeStamp"] as? Number)?.toLong()
            ?: (raw["startTimeStamp"] as? Number)?.toLong()
            ?: return null
        val v = (raw["bloodOxygenValue"] as? Number)?.toInt()
            ?: (raw["bloodOxygen"] as? Number)?.toInt()
            ?: (raw["spo2"] as? Number)?.toInt()
            ?: (raw["spo2Value"] as? Number)?.toInt()
            ?: (raw["oxygenValue"] as? Number)?.toInt()
            ?: (raw["oxygen"] as? Number)?.toInt()
            ?: return null
        if (!isValidTimestamp(t, "blood_oxygen", raw)) return null
        if (!BloodOxygenValueFilter.isValidSpo2(v)) {
            AppLogger.w(TAG, "drop blood_oxygen: ${BloodOxygenValueFilter.invalidReason(v)}, raw=$raw")
            return null
        }
        val mode = (raw["measureMode"] as? Number)?.toInt() ?: 0
        return BleBloodOxygenRecord(t, v, mode)
    }

    fun mapBloodPressureList(rawList: List<Map<String, Any>>): List<BleBloodPressureRecord> =
        rawList.mapNotNull { mapBloodPressure(it) }

    /**
     * Systolic and diastolic are both required. The pair is checked together by
     * BloodPressureValueFilter, and the mode prefers "isInflated" over "measureMode".
     */
    fun mapBloodPressure(raw: Map<String, Any?>): BleBloodPressureRecord? {
        val t = (raw["bloodStartTime"] as? Number)?.toLong()
            ?: (raw["timeStamp"] as? Number)?.toLong()
            ?: (raw["startTimeStamp"] as? Number)?.toLong()
            ?: return null
        val s = (raw["bloodSBP"] as? Number)?.toInt()
            ?: (raw["SBP"] as? Number)?.toInt()
            ?: (raw["systolic"] as? Number)?.toInt()
            ?: return null
        val d = (raw["bloodDBP"] as? Number)?.toInt()
            ?: (raw["DBP"] as? Number)?.toInt()
            ?: (raw["diastolic"] as? Number)?.toInt()
            ?: return null
        if (!isValidTimestamp(t, "blood_pressure", raw)) return null
        if (!BloodPressureValueFilter.isValid(s, d)) {
            AppLogger.w(TAG, "drop blood_pressure: ${BloodPressureValueFilter.invalidReason(s, d)}, raw=$raw")
            return null
        }
        val mode = (raw["isInflated"] as? Number)?.toInt()
            ?: (raw["measureMode"] as? Number)?.toInt()
            ?: 0
        return BleBloodPressureRecord(t, s, d, mode)
    }

    fun mapPressureList(rawList: List<Map<String, Any>>): List<BlePressureRecord> =
        rawList.mapNotNull { mapPressure(it) }

    /**
     * Every field is parsed and the pressure and HRV warnings are logged before the timestamp is
     * checked. A record outside the time window can therefore still emit those warnings before it
     * returns null.
     */
    fun mapPressure(raw: Map<String, Any>): BlePressureRecord? {
        val t = (raw["time"] as? Number)?.toLong()
            ?: (raw["timeStamp"] as? Number)?.toLong()
            ?: (raw["startTimeStamp"] as? Number)?.toLong()
            ?: return null
        val pInt = (raw["pressureInteger"] as? Number)?.toInt() ?: 0
        val pFloat = (raw["pressureFloat"] as? Number)?.toInt() ?: 0
        // A null result from fromSdkParts becomes 0f, so whether such a reading survives depends
        // on PressureValueFilter.isValid(0f) further down.
        val pressure = PressureValueFilter.fromSdkParts(pInt, pFloat) ?: 0f
        // This only logs. The reason text gets the parts joined as a decimal string and scaled by
        // ten: 3 and 5 give "3.5", which becomes 35.0.
        if (pInt > 0 && pressure <= 0f) {
            AppLogger.w(TAG, "mapPressure: drop invalid ${PressureValueFilter.invalidReason(
                "$pInt.$pFloat".toFloatOrNull()?.times(10f) ?: 0f,
            )}, raw=$raw")
        }

        val loadInt = (raw["loadIndexInteger"] as? Number)?.toInt() ?: 0
        val loadFloat = (raw["loadIndexFloat"] as? Number)?.toInt() ?: 0
        // The load index is the integer part plus hundredths: 2 and 30 give 2.3. A missing part
        // counts as 0.
        val loadIndex = loadInt + loadFloat / 100f

        val hrvInt = (raw["hrvInteger"] as? Number)?.toInt() ?: 0
        val hrvFloat = (raw["hrvFloat"] as? Number)?.toInt() ?: 0
        val hrv = hrvInt + hrvFloat / 100f
        // An HRV of zero or below passes through as "absent". A positive HRV must pass
        // HrvValueFilter, and if it fails it is replaced by 0f while the pressure record is still
        // kept.
        val validatedHrv = hrv.takeIf { it <= 0f || HrvValueFilter.isValid(it) }
        if (validatedHrv == null) {
            AppLogger.w(TAG, "mapPressure: drop attached invalid ${HrvValueFilter.invalidReason(hrv)}")
        }
        val attachedHrv = validatedHrv ?: 0f

        val bodyInt = (raw["bodyInteger"] as? Number)?.toInt() ?: 0
        val bodyFloat = (raw["bodyFloat"] as? Number)?.toInt() ?: 0
        val bodyLoad = bodyInt + bodyFloat / 100f

        val sympathInt = (raw["sympatheticInteger"] as? Number)?.toInt() ?: 0
        val sympathFloat = (raw["sympatheticFloat"] as? Number)?.toInt() ?: 0
        val sympathetic = sympathInt + sympathFloat / 100f

        val sdn = (raw["sdn"] as? Number)?.toInt() ?: 0
        // The maximalOxygenIntake value is stored in the record's mets slot.
        val mets = (raw["maximalOxygenIntake"] as? Number)?.toInt() ?: 0

        if (!isValidTimestamp(t, "pressure", raw)) return null
        if (!PressureValueFilter.isValid(pressure)) {
            AppLogger.w(TAG, "drop pressure: ${PressureValueFilter.invalidReason(pressure)}, raw=$raw")
            return null
        }

        // The record is dropped only when every component is zero or negative. One positive field,
        // such as sdn, is enough to keep it.
        if (pressure <= 0 && loadIndex <= 0 && attachedHrv <= 0 && bodyLoad <= 0 &&
            sympathetic <= 0 && sdn <= 0 && mets <= 0) {
            AppLogger.d(TAG, "drop pressure: all values are zero, raw=$raw")
            return null
        }

        return BlePressureRecord(t, pressure, loadIndex, attachedHrv, bodyLoad, sympathetic, sdn, mets)
    }

    fun mapStepList(rawList: List<Map<String, Any>>): List<BleStepRecord> =
        rawList.mapNotNull { mapStep(it) }

    /**
     * Only a start time is required. Steps default to 0, while distance and calories stay null
     * when absent.
     */
    fun mapStep(raw: Map<String, Any>): BleStepRecord? {
        val st = (raw["sportStartTime"] as? Number)?.toLong()
            ?: (raw["startTimeStamp"] as? Number)?.toLong()
            ?: (raw["timeStamp"] as? Number)?.toLong()
            ?: return null
        val et = (raw["sportEndTime"] as? Number)?.toLong()
            ?: (raw["endTimeStamp"] as? Number)?.toLong()
        val s = (raw["sportStep"] as? Number)?.toInt()
            ?: (raw["step"] as? Number)?.toInt()
            ?: (raw["stepCount"] as? Number)?.toInt()
            ?: (raw["steps"] as? Number)?.toInt()
            ?: 0
        val d = (raw["sportDistance"] as? Number)?.toInt()
            ?: (raw["distance"] as? Number)?.toInt()
        val c = (raw["sportCalorie"] as? Number)?.toDouble()
            ?: (raw["calorie"] as? Number)?.toDouble()
            ?: (raw["calories"] as? Number)?.toDouble()
        // A missing end time gives a zero-length interval at the start time, which isValidInterval
        // accepts because end == start.
        val safeEndTime = et ?: st
        if (!isValidInterval(st, safeEndTime, "steps", raw)) return null
        // Any negative count, distance or calorie value rejects the whole record.
        if (s < 0 || (d != null && d < 0) || (c != null && c < 0)) {
            AppLogger.d(TAG, "drop steps: negative value, raw=$raw")
            return null
        }
        // Null distance and null calories count as zero here, so a record needs at least one
        // positive or non-zero value to survive.
        if (s == 0 && (d ?: 0) == 0 && (c ?: 0.0) == 0.0) {
            AppLogger.d(TAG, "drop steps: all values are zero, raw=$raw")
            return null
        }

        return BleStepRecord(st, safeEndTime, s, d, c)
    }

    fun mapSleep(rawList: List<Map<String, Any>>): List<BleSleepSession> {
        if (rawList.isEmpty()) return emptyList()
        val result = mutableListOf<BleSleepSession>()
        for (raw in rawList) {
            // Both the start and the end time are required, and each is looked up under two keys.
            val st = (raw["startTime"] as? Number)?.toLong()
                ?: (raw["startTimeStamp"] as? Number)?.toLong() ?: continue
            val et = (raw["endTime"] as? Number)?.toLong()
                ?: (raw["endTimeStamp"] as? Number)?.toLong() ?: continue
            if (!isValidInterval(st, et, "sleep", raw)) continue

            val deep = (raw["deepSleepTotal"] as? Number)?.toLong() ?: 0L
            val light = (raw["lightSleepTotal"] as? Number)?.toLong() ?: 0L
            val rem = (raw["rapidEyeMovementTotal"] as? Number)?.toLong() ?: 0L
            val wake = (raw["wakeDuration"] as? Number)?.toLong() ?: 0L

            // The stage totals are seconds, and integer division truncates them to whole minutes:
            // 3599 s gives 59.
            val deepMin = (deep / 60).toInt()
            val lightMin = (light / 60).toInt()
            val remMin = (rem / 60).toInt()
            val wakeMin = (wake / 60).toInt()
            // The total comes from the millisecond interval: 27,000,000 ms gives 450 minutes. An
            // equal start and end gives 0.
            val totalMin = ((et - st) / 60_000).toInt()
            // A session is dropped only when the total and all four stage totals are zero or
            // below.
            if (totalMin <= 0 && deepMin <= 0 && lightMin <= 0 && remMin <= 0 && wakeMin <= 0) {
                AppLogger.d(TAG, "drop sleep: all durations are zero, raw=$raw")
                continue
            }

            AppLogger.d(TAG, "mapSleep: session startTime=$st endTime=$et totalMin=$totalMin")
            AppLogger.d(TAG, "mapSleep: deepSec=$deep lightSec=$light remSec=$rem wakeSec=$wake")

            val stages = mutableListOf<BleSleepStage>()
            // sleepData is optional. Without it the session is still added, but with an empty
            // stage list.
            val sleepArr = raw["sleepData"] as? List<*>
            if (sleepArr != null) {
                AppLogger.d(TAG, "mapSleep: sleepData size=${sleepArr.size}")
                for (stage in sleepArr) {
                    // Stage entries that are not maps, or that lack a start or a type, are
                    // skipped. A missing length defaults to 0, which excludes the stage below.
                    val sm = stage as? Map<*, *> ?: continue
                    val stageStart = (sm["sleepStartTime"] as? Number)?.toLong() ?: continue
                    val stageLen = (sm["sleepLen"] as? Number)?.toInt() ?: 0
                    var stageType = (sm["sleepType"] as? Number)?.toInt() ?: continue

                    AppLogger.d(TAG, "mapSleep: stage raw: sleepStartTime=$stageStart sleepLen=$stageLen sleepType=0x${Integer.toHexString(stageType)}")

                    // Codes 0xF1 through 0xF5 are remapped to 0 through 4, and any other code is
                    // kept unchanged.
                    stageType = when (stageType) {
                        0xF1 -> 0
                        0xF2 -> 1
                        0xF3 -> 2
                        0xF4 -> 3
                        0xF5 -> 4
                        else -> stageType
                    }

                    // sleepLen is taken as seconds: 1800 adds 1,800,000 ms to the stage start.
                    val stageEnd = stageStart + stageLen.toLong() * 1000L
                    // A stage needs a positive length and both of its ends inside the time window.
                    // It is not checked against the session's own start and end.
                    if (stageLen > 0 && isValidInterval(
                            start = stageStart,
                            end = stageEnd,
                            typeName = "sleep_stage",
                            raw = sm,
                        )
                    ) {
                        stages.add(BleSleepStage(stageType, stageStart, stageEnd))
                    }
                }
            } else {
                AppLogger.d(TAG, "mapSleep: sleepData is null or empty, raw keys=${raw.keys}")
            }

            result.add(
                BleSleepSession(
                    startTime = st,
                    endTime = et,
                    totalMinutes = totalMin,
                    deepMinutes = deepMin,
                    lightMinutes = lightMin,
                    remMinutes = remMin,
                    awakeMinutes = wakeMin,
                    stages = stages,
                ),
            )
        }
        AppLogger.d(TAG, "mapped sleep: ${result.size} sessions")
        return result
    }

    fun mapCompositeList(rawList: List<Map<String, Any>>): List<BleCompositeRecord> =
        rawList.mapNotNull { mapComposite(it) }

    /**
     * Composite entries are read only from "startTime", with no fallback keys.
     */
    fun mapComposite(raw: Map<String, Any>): BleCompositeRecord? {
        val t = (raw["startTime"] as? Number)?.toLong() ?: return null
        if (!isValidTimestamp(t, "composite", raw)) return null

        // Blood sugar must first be positive through nonZeroInt and then pass
        // BloodSugarValueFilter.isValidRaw. A failure is logged and the field becomes null.
        val compositeBloodSugar = raw.nonZeroInt("bloodSugarValue")?.takeIf {
            val valid = BloodSugarValueFilter.isValidRaw(it)
            if (!valid) {
                AppLogger.w(TAG, "mapComposite: drop invalid ${BloodSugarValueFilter.invalidReasonRaw(it)}")
            }
            valid
        }
        AppLogger.d(TAG, "mapComposite: timestamp=$t bloodSugarValue=${raw["bloodSugarValue"]} -> bloodSugar=$compositeBloodSugar")

        // Each field is null when its key is missing, not a Number, or zero or below. Only hrv and
        // bloodSugar are range-checked.
        val record = BleCompositeRecord(
            timestamp = t,
            steps = raw.nonZeroInt("stepValue"),
            heartRate = raw.nonZeroInt("heartValue"),
            diastolic = raw.nonZeroInt("DBPValue"),
            systolic = raw.nonZeroInt("SBPValue"),
            spo2 = raw.nonZeroInt("OOValue"),
            respiratoryRate = raw.nonZeroInt("respiratoryRateValue"),
            hrv = raw.nonZeroInt("hrvValue")?.takeIf {
                val valid = HrvValueFilter.isValid(it)
                if (!valid) {
                    AppLogger.w(TAG, "mapComposite: drop invalid ${HrvValueFilter.invalidReason(it)}")
                }
                valid
            },
            cvrr = raw.nonZeroInt("cvrrValue"),
            temperature = raw.nonZeroDouble("tempIntValue", "tempFloatValue"),
            bodyFat = raw.nonZeroDouble("bodyFatIntValue", "bodyFatFloatValue"),
            bloodSugar = compositeBloodSugar,
        )

        // When every field is null the record carries nothing, so it is dropped rather than stored
        // as an empty row.
        if (
            record.steps == null &&
            record.heartRate == null &&
            record.diastolic == null &&
            record.systolic == null &&
            record.spo2 == null &&
            record.respiratoryRate == null &&
            record.hrv == null &&
            record.cvrr == null &&
            record.temperature == null &&
            record.bodyFat == null &&
            record.bloodSugar == null
        ) {
            AppLogger.d(TAG, "drop composite: all values are zero, raw=$raw")
            return null
        }

        return record
    }

    /**
     * This returns only strictly positive values. A zero, a negative or a non-numeric value all
     * become null.
     */
    private fun Map<String, Any?>.nonZeroInt(key: String): Int? {
        val value = (this[key] as? Number)?.toInt()
        return value?.takeIf { it > 0 }
    }

    /**
     * Both parts are required and the integer part must not be negative. 36 and 5 give 36.05, 0
     * and 0 give null, and 1 and -150 give -0.5, which also becomes null.
     */
    private fun Map<String, Any?>.nonZeroDouble(integerKey: String, floatKey: String): Double? {
        val intValue = (this[integerKey] as? Number)?.toInt()
        val floatValue = (this[floatKey] as? Number)?.toInt()
        if (intValue == null || intValue < 0 || floatValue == null) return null
        val value = intValue + floatValue / 100.0
        return value.takeIf { it > 0.0 }
    }

    /**
     * The value is validated before the timestamp is looked up. It is stored in two units, both
     * converted by BloodSugarValueFilter, and tagged with a fixed source string.
     */
    fun mapBloodSugar(raw: Map<String, Any?>): BleBloodSugarRecord? {
        val v = (raw["bloodSugarValue"] as? Number)?.toInt()
            ?: (raw["bloodSugar"] as? Number)?.toInt()
            ?: return null
        if (!BloodSugarValueFilter.isValidRaw(v)) {
            AppLogger.w(TAG, "mapBloodSugar: drop invalid ${BloodSugarValueFilter.invalidReasonRaw(v)}")
            return null
        }
        val t = (raw["time"] as? Number)?.toLong()
            ?: (raw["timeStamp"] as? Number)?.toLong()
            ?: return null
        if (!isValidTimestamp(t, "blood_sugar", raw)) return null
        return BleBloodSugarRecord(
            t,
            BloodSugarValueFilter.rawToMgDl(v),
            BloodSugarValueFilter.rawToMmolL(v),
            source = "device_history",
        )
    }

    // ═══════════ 辅助方法 ═══════════

    @Suppress("UNCHECKED_CAST")
    fun extractDataList(data: HashMap<*, *>?): List<Map<String, Any>> {
        // A null container, a missing "data" entry or an empty list all yield an empty list.
        if (data == null) return emptyList()
        val list = data["data"] as? List<*>
        if (list.isNullOrEmpty()) return emptyList()
        // Non-map elements are dropped. The cast is unchecked, so key and value types inside each
        // map are not verified here.
        return list.mapNotNull { it as? Map<String, Any> }
    }

    /**
     * The allowed range is [now − 10 days, now], inclusive at both ends. The clock is read on
     * every call, so the same input can pass or fail depending on when mapping runs.
     */
    private fun isValidTimestamp(timestamp: Long, typeName: String, raw: Map<*, *>): Boolean {
        val now = System.currentTimeMillis()
        val history = now - HISTORY_LOOKBACK_MILLIS
        return when {
            timestamp < history -> {
                AppLogger.d(TAG, "drop $typeName: timestamp older than 10 days, timestamp=$timestamp, raw=$raw")
                false
            }
            timestamp > now -> {
                AppLogger.d(TAG, "drop $typeName: future timestamp, timestamp=$timestamp, now=$now, raw=$raw")
                false
            }
            else -> true
        }
    }

    /**
     * Both ends must lie inside the window and end must not precede start. Equal ends are
     * accepted, which gives a zero-length interval.
     */
    private fun isValidInterval(start: Long, end: Long, typeName: String, raw: Map<*, *>): Boolean {
        if (!isValidTimestamp(start, "$typeName.start", raw)) return false
        if (!isValidTimestamp(end, "$typeName.end", raw)) return false
        if (end < start) {
            AppLogger.d(TAG, "drop $typeName: endTime < startTime, startTime=$start, endTime=$end, raw=$raw")
            return false
        }
        return true
    }
}
