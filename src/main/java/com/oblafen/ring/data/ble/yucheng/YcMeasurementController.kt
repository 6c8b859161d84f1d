/*
 * Runs one spot measurement at a time on the ring: start sends a start command, realtime SDK maps
 * become typed candidates held on the Measuring state, and a device terminal message or a lasting
 * loss of wear contact ends the run. State is the _state flow plus currentType, measurementOwner
 * and two timer jobs; currentType is non-null exactly while a run is active, and
 * finishMeasurement, failMeasurement, a successful stop and reset are where it is cleared. On
 * success the latest candidate becomes a result state and is saved asynchronously under the user
 * and device captured at start. start must come first, because realtime data and terminal messages
 * are dropped while currentType is null.
 */
package com.oblafen.ring.data.ble.yucheng

import com.oblafen.ring.RingApp
import com.oblafen.ring.core.common.BloodOxygenValueFilter
import com.oblafen.ring.core.common.BloodPressureValueFilter
import com.oblafen.ring.core.common.BloodSugarValueFilter
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.common.HeartRateValueFilter
import com.oblafen.ring.core.common.HrvValueFilter
import com.oblafen.ring.core.common.PressureValueFilter
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.core.common.SpotMetricValuePolicy
import com.oblafen.ring.core.common.TemperatureValueFilter
import com.oblafen.ring.core.error.AppError
import com.oblafen.ring.core.error.ErrorMapper
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.command.RingCommandExecutor
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.contract.DeviceMeasurementOutcome
import com.oblafen.ring.data.ble.contract.DeviceMeasurementTerminal
import com.oblafen.ring.data.ble.contract.DeviceMeasurementTerminalParser
import com.oblafen.ring.data.ble.contract.MeasurementCandidate
import com.oblafen.ring.data.ble.contract.MeasurementFailureReason
import com.oblafen.ring.data.ble.contract.MeasurementState
import com.oblafen.ring.data.ble.contract.MeasurementType
import com.oblafen.ring.data.ble.contract.RingMeasurementController
import com.oblafen.ring.data.ble.contract.RingWearContactMonitor
import com.oblafen.ring.data.ble.model.BleBloodLipidRecord
import com.oblafen.ring.data.ble.model.BleBloodOxygenRecord
import com.oblafen.ring.data.ble.model.BleBloodPressureRecord
import com.oblafen.ring.data.ble.model.BleBloodSugarRecord
import com.oblafen.ring.data.ble.model.BleHeartRateRecord
import com.oblafen.ring.data.ble.model.BleHrvRecord
import com.oblafen.ring.data.ble.model.BlePressureRecord
import com.oblafen.ring.data.ble.model.BleTemperatureRecord
import com.oblafen.ring.data.ble.model.BleUricAcidRecord
import com.oblafen.ring.data.ble.sport.connectedDeviceId
import com.oblafen.ring.data.ble.yucheng.commands.YcMeasurementCommand
import com.oblafen.ring.data.user.CalibrationGuard
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Accepts numbers and numeric strings: the string "36.5" gives 36.5f, while a boolean or a nested
 * map gives null, so the caller moves on to the next key.
 */
private fun Any?.asFloatOrNull(): Float? = when (this) {
    is Number -> toFloat()
    is String -> toFloatOrNull()
    else -> null
}

/**
 * Implements RingMeasurementController on top of the command executor. The injected scope runs the
 * two wear-contact collectors, the grace and auto-stop timers, the stop command after wear loss
 * and every database write; wearContactMonitor supplies both the preflight check in start and the
 * signal for auto-stop during a run.
 */
class YcMeasurementController(
    private val scope: CoroutineScope,
    private val connectionController: YcConnectionController,
    private val commandExecutor: RingCommandExecutor,
    private val dispatcherProvider: DispatcherProvider,
    private val wearContactMonitor: RingWearContactMonitor
) : RingMeasurementController {

    /**
     * Kept internal rather than private, so code elsewhere in the module can write it; outside
     * readers use the read-only state view.
     */
    internal val _state = MutableStateFlow<MeasurementState>(MeasurementState.Idle)

    override val state: StateFlow<MeasurementState> = _state.asStateFlow()

    /**
     * Realtime data, terminal messages and the auto-stop timer all compare against this and do
     * nothing when it is null or holds another type.
     */
    private var currentType: MeasurementType? = null
    /**
     * Set in start and left in place after the run ends; the save helpers read it when a result
     * arrives, and reset is the only place it becomes null.
     */
    private var measurementOwner: MeasurementOwner? = null
    /**
     * Grace timer that runs when the device reports success before a usable candidate exists;
     * terminalSuccessType records which type it is waiting for, and both are cleared together.
     */
    private var terminalSuccessJob: Job? = null
    private var terminalSuccessType: MeasurementType? = null
    /**
     * At most one auto-stop countdown exists at a time; further wear updates do not restart it
     * while it is pending.
     */
    private var wearContactStopJob: Job? = null

    init {
        // Each wear-contact change either cancels the countdown, when no run is active, or passes
        // requiresAttention on for the active type.
        scope.launch {
            wearContactMonitor.state.collect { wearContact ->
                val type = currentType
                if (type == null) {
                    clearWearContactStopWait()
                } else {
                    updateWearContactAutoStop(type, wearContact.requiresAttention)
                }
            }
        }
        // Keeps the Measuring state's wearContact current for the measurement screens.
        scope.launch { wearContactMonitor.state.collect(YcMeasurementControllerStateCollector(this@YcMeasurementController)) }
    }

    /**
     * Only logs; the controller is already wired by its constructor and init block.
     */
    fun initialize() {
        AppLogger.d(TAG, "initialize: measurement controller ready")
    }

    /**
     * Drops any run in progress without sending a stop command to the ring, cancels both timers
     * and forgets the owner.
     */
    override fun reset() {
        AppLogger.d(TAG, "reset: clearing measurement state")
        _state.value = MeasurementState.Idle
        currentType = null
        measurementOwner = null
        clearTerminalSuccessWait()
        clearWearContactStopWait()
    }

    /**
     * Called for every realtime packet. The map becomes a candidate for the active type and
     * replaces the previous candidate on the Measuring state, so the latest valid packet is the
     * one that becomes the result.
     */
    fun handleRealData(dataType: Int, dataMap: HashMap<*, *>?) {
        if (dataMap == null) return
        val type = currentType ?: return
        // mapCandidate returns null when the packet has no fields for the active type or its value
        // fails validation; such a packet leaves the earlier candidate in place.
        val candidate = mapCandidate(type, dataType, dataMap as Map<String, Any?>) ?: return
        var updated = false
        // The candidate is applied only while the state is still Measuring for this type; a Failed
        // or result state published in the meantime is kept as it is.
        _state.update { current ->
            if (current is MeasurementState.Measuring && current.type == type) {
                updated = true
                current.copy(candidate = candidate)
            } else {
                current
            }
        }
        if (!updated) return
        AppLogger.d(TAG, "measurement candidate updated: type=$type, dataType=$dataType")

        // If the device already reported success and the grace timer is waiting, this first valid
        // candidate ends the run at once.
        if (terminalSuccessType == type) {
            clearTerminalSuccessWait()
            finishMeasurement(type)
        }
    }

    /**
     * Device-to-app messages carry the end of a measurement; maps the parser does not recognise as
     * a terminal are dropped.
     */
    fun handleDeviceToAppData(dataMap: HashMap<*, *>?) {
        if (dataMap == null) return
        val terminal = DeviceMeasurementTerminalParser.parse(dataMap as Map<String, Any?>) ?: return
        handleTerminalResult(terminal)
    }

    /**
     * For most types a presence check on the raw keys comes before mapping, and these checks read
     * fewer keys than the mappers; for heart rate a map holding only "value" gives no candidate.
     * Blood lipid and uric acid skip the presence check and rely on their mappers returning null.
     */
    private fun mapCandidate(
        type: MeasurementType,
        dataType: Int,
        map: Map<String, Any?>
    ): MeasurementCandidate? = when (type) {
        MeasurementType.HEART_RATE -> {
            if (hasHeartRateValue(map)) mapHeartRateRecord(map)?.let(MeasurementCandidate::HeartRate) else null
        }

        MeasurementType.BLOOD_OXYGEN -> {
            if (hasSpo2Value(map)) mapSpo2Record(map)?.let(MeasurementCandidate::BloodOxygen) else null
        }

        MeasurementType.BLOOD_PRESSURE -> {
            if (hasBpValue(map)) mapBpRecord(map)?.let(MeasurementCandidate::BloodPressure) else null
        }

        MeasurementType.HRV -> {
            if (hasHrvValue(map)) mapHrvRecord(map)?.let(MeasurementCandidate::Hrv) else null
        }

        MeasurementType.TEMPERATURE -> {
            if (hasTemperatureValue(map)) mapTemperatureRecord(map)?.let(MeasurementCandidate::Temperature) else null
        }

        // Blood sugar also needs dataType, because a comprehensive upload whose measure type is
        // blood sugar counts even without any blood sugar key.
        MeasurementType.BLOOD_SUGAR -> {
            if (hasBloodSugarValue(dataType, map)) mapBloodSugarRecord(map)?.let(MeasurementCandidate::BloodSugar) else null
        }

        MeasurementType.PRESSURE -> {
            if (hasPressureValue(map)) mapPressureRecord(map)?.let(MeasurementCandidate::Pressure) else null
        }

        MeasurementType.BLOOD_LIPID -> mapBloodLipidRecord(map)?.let(MeasurementCandidate::BloodLipid)

        MeasurementType.URIC_ACID -> mapUricAcidRecord(map)?.let(MeasurementCandidate::UricAcid)
    }

    /**
     * Matches the terminal to the active run by SDK type number, through the same mapping start
     * sends to the ring, so a terminal for a different measurement is ignored.
     */
    private fun handleTerminalResult(terminal: DeviceMeasurementTerminal) {
        val type = currentType
        if (type == null) {
            AppLogger.d(TAG, "device measurement terminal ignored: no active measurement, terminal=$terminal")
            return
        }
        val expectedSdkType = mapMeasurementType(type)
        if (terminal.sdkMeasurementType != expectedSdkType) {
            AppLogger.d(
                TAG,
                "device measurement terminal ignored: active=$type, terminal=$terminal"
            )
            return
        }
        AppLogger.i(TAG, "device measurement terminal received: type=$type, terminal=$terminal")
        when (terminal.outcome) {
            DeviceMeasurementOutcome.SUCCESS -> {
                // Success finishes at once only when a candidate of this type is already held;
                // otherwise a 1.5 s window lets a late realtime packet arrive first.
                if (state.value.let { it is MeasurementState.Measuring && it.candidate?.type == type }) {
                    finishMeasurement(type)
                } else {
                    awaitCandidateAfterTerminalSuccess(type)
                }
            }

            // FAILED maps to DEVICE_REJECTED and CANCELLED to CANCELLED; any other outcome leaves
            // the run active.
            DeviceMeasurementOutcome.FAILED -> {
                failMeasurement(
                    type,
                    "device measurement failed: result=${terminal.resultCode}",
                    reason = MeasurementFailureReason.DEVICE_REJECTED
                )
            }

            DeviceMeasurementOutcome.CANCELLED -> {
                failMeasurement(
                    type,
                    "device measurement cancelled: result=${terminal.resultCode}",
                    reason = MeasurementFailureReason.CANCELLED
                )
            }

            else -> Unit
        }
    }

    /**
     * Turns the held candidate into the matching result state, then starts the asynchronous save.
     * The result state is published before persistence, so observers see it even when the save is
     * skipped or fails. currentType is cleared last, which turns later packets and terminals for
     * this run into no-ops.
     */
    private fun finishMeasurement(type: MeasurementType) {
        clearTerminalSuccessWait()
        clearWearContactStopWait()
        val candidate = (state.value as? MeasurementState.Measuring)?.candidate
            ?.takeIf { it.type == type }
        // A success with no candidate, or with a candidate of another type, ends as NO_VALID_DATA
        // instead of producing a result.
        if (candidate == null) {
            failMeasurement(
                type,
                "device measurement succeeded without valid data",
                reason = MeasurementFailureReason.NO_VALID_DATA
            )
            return
        }

        when (candidate) {
            is MeasurementCandidate.HeartRate -> {
                _state.value = MeasurementState.HeartRateResult(candidate.record)
                saveHeartRateToDb(candidate.record)
            }

            is MeasurementCandidate.BloodOxygen -> {
                _state.value = MeasurementState.BloodOxygenResult(candidate.record)
                saveSpo2ToDb(candidate.record)
            }

            is MeasurementCandidate.BloodPressure -> {
                _state.value = MeasurementState.BloodPressureResult(candidate.record)
                saveBloodPressureToDb(candidate.record)
            }

            is MeasurementCandidate.Hrv -> {
                _state.value = MeasurementState.HrvResult(candidate.record)
                saveHrvToDb(candidate.record)
            }

            is MeasurementCandidate.Temperature -> {
                _state.value = MeasurementState.TemperatureResult(candidate.record)
                saveTemperatureToDb(candidate.record)
            }

            is MeasurementCandidate.BloodSugar -> {
                _state.value = MeasurementState.BloodSugarResult(candidate.record)
                saveBloodSugarToDb(candidate.record)
            }

            is MeasurementCandidate.Pressure -> {
                _state.value = MeasurementState.PressureResult(candidate.record)
                savePressureToDb(candidate.record)
            }

            is MeasurementCandidate.BloodLipid -> {
                _state.value = MeasurementState.BloodLipidResult(candidate.record)
                saveBloodLipidToDb(candidate.record)
            }

            is MeasurementCandidate.UricAcid -> {
                _state.value = MeasurementState.UricAcidResult(candidate.record)
                saveUricAcidToDb(candidate.record)
            }
        }
        currentType = null
    }

    /**
     * Any earlier grace timer is cancelled, so only one exists. After 1.5 s the run fails with
     * NO_VALID_DATA unless, in the meantime, a candidate ended it or the active run changed or
     * ended.
     */
    private fun awaitCandidateAfterTerminalSuccess(type: MeasurementType) {
        clearTerminalSuccessWait()
        terminalSuccessType = type
        terminalSuccessJob = scope.launch {
            delay(TERMINAL_CANDIDATE_GRACE_MS)
            if (terminalSuccessType == type && currentType == type) {
                // The fields are cleared before failMeasurement, so its clearTerminalSuccessWait
                // finds no job and does not cancel this running coroutine.
                terminalSuccessJob = null
                terminalSuccessType = null
                failMeasurement(
                    type,
                    "device measurement succeeded without valid data",
                    reason = MeasurementFailureReason.NO_VALID_DATA
                )
            }
        }
        AppLogger.d(TAG, "terminal success waiting for final candidate: type=$type")
    }

    private fun clearTerminalSuccessWait() {
        terminalSuccessJob?.cancel()
        terminalSuccessJob = null
        terminalSuccessType = null
    }

    /**
     * A false requiresAttention cancels any countdown. A true one starts a 3 s countdown, after
     * which the monitor's current value and the active type are read again, so contact that came
     * back, or a run that ended, leads to no action.
     */
    internal fun updateWearContactAutoStop(type: MeasurementType, requiresAttention: Boolean) {
        if (!requiresAttention) {
            clearWearContactStopWait()
            return
        }
        // Repeated true updates keep the pending countdown, so the 3 s count from the first loss
        // of contact, not from the latest update.
        if (wearContactStopJob != null) return
        wearContactStopJob = scope.launch {
            // Held for the comparison in finally.
            val job = coroutineContext[Job]
            try {
                delay(WEAR_CONTACT_AUTO_STOP_DELAY_MS)
                if (currentType == type && wearContactMonitor.state.value.requiresAttention) {
                    // Cleared before failMeasurement, so its clearWearContactStopWait cancels
                    // nothing and this coroutine can go on to send the stop command.
                    wearContactStopJob = null
                    failMeasurement(
                        type,
                        "measurement stopped: ring contact lost",
                        reason = MeasurementFailureReason.NOT_WORN
                    )
                    // The local state is already Failed. This also sends an action = 0 command to the
                    // ring, launched separately and not awaited.
                    stopDeviceMeasurementAfterWearLoss(type)
                }
            } finally {
                // Clears the field only if it still points at this job, so a cancelled job does
                // not erase the reference to a newer countdown.
                if (wearContactStopJob == job) {
                    wearContactStopJob = null
                }
            }
        }
        AppLogger.d(TAG, "wear contact auto-stop scheduled: type=$type")
    }

    private fun clearWearContactStopWait() {
        wearContactStopJob?.cancel()
        wearContactStopJob = null
    }

    /**
     * Runs on the io dispatcher and is not awaited; its outcome is only logged and does not change
     * the Failed state already set.
     */
    private fun stopDeviceMeasurementAfterWearLoss(type: MeasurementType) {
        val deviceId = connectionController.currentDeviceId ?: "default_device"
        scope.launch(dispatcherProvider.io) {
            val command = YcMeasurementCommand(
                action = 0,
                measurementType = mapMeasurementType(type),
                measurementName = mapMeasurementName(type),
                deviceId = deviceId,
                dispatcherProvider = dispatcherProvider
            )
            val result = commandExecutor.execute(command)
            if (result is RingResult.Success) {
                AppLogger.i(TAG, "wear contact auto-stop completed: type=$type, accepted=${result.data}")
            } else {
                AppLogger.w(TAG, "wear contact auto-stop failed: type=$type, result=$result")
            }
        }
    }

    /**
     * The split integer and decimal fields win and are combined by
     * PressureValueFilter.fromSdkParts, with a missing decimal taken as 0. Only when no integer
     * part exists does a direct whole-number field count, and then it must pass isValid. The other
     * indices default to 0 when absent, and an HRV outside HrvValueFilter's range also becomes 0f.
     */
    private fun mapPressureRecord(map: Map<String, Any?>): BlePressureRecord? {
        val integerPart = extractIntValue(map, listOf("pressureInteger", "stressInteger"))
        val decimalPart = extractIntValue(map, listOf("pressureFloat", "stressFloat")) ?: 0
        val directValue = extractIntValue(map, listOf("pressureValue", "pressure", "stress", "value"))
        val pressure = if (integerPart != null) {
            PressureValueFilter.fromSdkParts(integerPart, decimalPart)
        } else {
            directValue
                ?.toFloat()
                ?.takeIf { PressureValueFilter.isValid(it) }
        }
        AppLogger.d(TAG, "mapPressureRecord: pressure=$pressure, raw=$map")
        if (pressure == null) {
            AppLogger.w(TAG, "mapPressureRecord: drop invalid pressure, raw=$map")
            return null
        }
        // timestamp is the phone's clock at mapping time, not a time sent by the device; every
        // mapper in this class does the same.
        return BlePressureRecord(
            timestamp = System.currentTimeMillis(),
            pressureValue = pressure,
            loadIndex = extractIntValue(map, listOf("loadIndex", "loadIndexInteger"))?.toFloat() ?: 0f,
            hrvValue = extractIntValue(map, listOf("hrv", "hrvValue", "hrvInteger"))
                ?.takeIf { HrvValueFilter.isValid(it) }?.toFloat() ?: 0f,
            bodyIndex = extractIntValue(map, listOf("bodyIndex", "bodyInteger"))?.toFloat() ?: 0f,
            sympatheticIndex = extractIntValue(map, listOf("sympatheticIndex", "sympatheticInteger"))?.toFloat() ?: 0f,
            sdnn = extractIntValue(map, listOf("sdnn", "sdn")) ?: 0,
            maximalOxygenIntake = extractIntValue(map, listOf("maximalOxygenIntake")) ?: 0,
            source = "device_real_time"
        )
    }

    // ==================== 解析方法 ====================

    private fun mapHeartRateRecord(map: Map<String, Any?>): BleHeartRateRecord? {
        // 使用 YcRawDataMapper 进行完整映射
        val record = YcRawDataMapper.mapHeartRate(map)?.copy(source = "device_real_time")
        // A full mapping from YcRawDataMapper wins; the key lookup below runs only when it returns
        // null.
        if (record != null) return record

        // Keys are tried in list order, and for each key the top level comes before the nested
        // "data" map; {"value": 70, "data": {"heartValue": 72}} gives 72 because "heartValue"
        // comes earlier in the list.
        val bpm = extractIntValue(map, listOf("heartValue", "heartRate", "hr", "value"))
        AppLogger.d(TAG, "mapHeartRateRecord: extracted heartValue=$bpm")
        // A rejected bpm gives null, so the Measuring state keeps whatever candidate it held
        // before this packet.
        if (bpm != null && !HeartRateValueFilter.isValidBpm(bpm)) {
            AppLogger.w(
                TAG,
                "mapHeartRateRecord: drop invalid ${HeartRateValueFilter.invalidReason(bpm)}, raw=$map"
            )
            return null
        }
        return if (bpm != null) {
            val newRecord = BleHeartRateRecord(
                timestamp = System.currentTimeMillis(),
                bpm = bpm,
                source = "device_real_time"
            )
            AppLogger.d(TAG, "mapHeartRateRecord: created record manually, bpm=$bpm")
            newRecord
        } else {
            null
        }
    }

    private fun mapSpo2Record(map: Map<String, Any?>): BleBloodOxygenRecord? {
        // 使用 YcRawDataMapper 进行完整映射
        val record = YcRawDataMapper.mapBloodOxygen(map)?.copy(source = "device_real_time")
        if (record != null) return record

        // The generic "value" key is last, so any named blood oxygen key found earlier takes
        // precedence.
        val spo2 = extractIntValue(map, listOf("bloodOxygenValue", "bloodOxygen", "spo2", "value"))
        AppLogger.d(TAG, "mapSpo2Record: extracted spo2Value=$spo2")
        if (spo2 != null && !BloodOxygenValueFilter.isValidSpo2(spo2)) {
            AppLogger.w(
                TAG,
                "mapSpo2Record: drop invalid ${BloodOxygenValueFilter.invalidReason(spo2)}, raw=$map"
            )
            return null
        }
        return if (spo2 != null) {
            BleBloodOxygenRecord(
                timestamp = System.currentTimeMillis(),
                spo2 = spo2,
                source = "device_real_time"
            )
        } else {
            null
        }
    }

    private fun mapBpRecord(map: Map<String, Any?>): BleBloodPressureRecord? {
        // 使用 YcRawDataMapper 进行完整映射
        val record = YcRawDataMapper.mapBloodPressure(map)?.copy(source = "device_real_time")
        if (record != null) return record

        // 回退：尝试多种属性名格式
        val systolic = extractIntValue(map,
            listOf("bloodSBP", "SBP", "systolic", "highPressure", "high"))
        val diastolic = extractIntValue(map,
            listOf("bloodDBP", "DBP", "diastolic", "lowPressure", "low"))
        AppLogger.d(TAG, "mapBpRecord: extracted systolic=$systolic, diastolic=$diastolic")
        // Validation runs only when both values are present; with one side missing the record is
        // null below anyway.
        if (systolic != null && diastolic != null &&
            !BloodPressureValueFilter.isValid(systolic, diastolic)
        ) {
            AppLogger.w(
                TAG,
                "mapBpRecord: drop invalid ${BloodPressureValueFilter.invalidReason(systolic, diastolic)}, raw=$map"
            )
            return null
        }
        return if (systolic != null && diastolic != null) {
            BleBloodPressureRecord(
                timestamp = System.currentTimeMillis(),
                systolic = systolic,
                diastolic = diastolic,
                source = "device_real_time"
            )
        } else {
            null
        }
    }

    /**
     * HRV has no YcRawDataMapper step: only the two direct keys are read, and cvrrValue is always
     * null.
     */
    private fun mapHrvRecord(map: Map<String, Any?>): BleHrvRecord? {
        val hrvValue = extractIntValue(map, listOf("hrv", "hrvValue"))
        AppLogger.d(TAG, "mapHrvRecord: extracted hrvValue=$hrvValue")
        if (hrvValue != null && !HrvValueFilter.isValid(hrvValue)) {
            AppLogger.w(
                TAG,
                "mapHrvRecord: drop invalid ${HrvValueFilter.invalidReason(hrvValue)}, raw=$map"
            )
            return null
        }
        return if (hrvValue != null) {
            BleHrvRecord(
                timestamp = System.currentTimeMillis(),
                hrvValue = hrvValue,
                cvrrValue = null,
                source = "device_real_time"
            )
        } else {
            null
        }
    }

    /**
     * Needs both parts and a positive integer part; the decimal is in hundredths, so tempInteger
     * 36 with tempFloat 52 gives 36 + 0.52 = 36.52 before the range check. A missing decimal or an
     * integer of 0 gives no record.
     */
    private fun mapTemperatureRecord(map: Map<String, Any?>): BleTemperatureRecord? {
        val integer = extractIntValue(map, listOf("tempInteger", "tempInt", "tempIntValue"))
        val decimal = extractIntValue(map, listOf("tempFloat", "tempDec", "tempFloatValue"))
        AppLogger.d(TAG, "mapTemperatureRecord: extracted tempInteger=$integer, tempFloat=$decimal")
        return if (integer != null && decimal != null && integer > 0) {
            val temp = integer + (decimal / 100f)
            if (!TemperatureValueFilter.isValidCelsius(temp)) {
                AppLogger.w(
                    TAG,
                    "mapTemperatureRecord: invalid ${TemperatureValueFilter.invalidReason(temp)}, skip"
                )
                null
            } else {
                BleTemperatureRecord(
                    timestamp = System.currentTimeMillis(),
                    temperature = temp,
                    source = "device_real_time"
                )
            }
        } else {
            null
        }
    }

    private fun mapBloodSugarRecord(map: Map<String, Any?>): BleBloodSugarRecord? {
        // 优先：使用 YcRawDataMapper 进行完整映射
        val record = YcRawDataMapper.mapBloodSugar(map)?.copy(source = "device_real_time")
        if (record != null) return record

        // 扩展：直接从 map 提取血糖值
        val raw =
            extractIntValue(map, listOf("bloodSugarValue", "bloodSugar", "glucose", "glucoseValue", "bloodGlucose", "bloodGlucoseValue"))
        val integer =
            extractIntValue(map, listOf("bloodSugarInteger", "bloodSugarInt", "bloodGlucoseInteger", "glucoseInteger"))
        val decimal =
            extractIntValue(map, listOf("bloodSugarFloat", "bloodSugarDecimal", "bloodGlucoseFloat", "glucoseFloat"))
        val mmolValue = extractFloatValue(map, listOf("bloodSugarMmol", "bloodSugarMmolL", "glucoseMmol", "glucoseMmolL"))
        // A direct raw value wins over the split parts; the parts combine as integer * 10 +
        // decimal, so integer 5 and decimal 6 give raw 56, and a missing decimal counts as 0.
        val rawValue = raw ?: integer?.let { intValue ->
            intValue * 10 + (decimal ?: 0)
        }
        AppLogger.d(TAG, "mapBloodSugarRecord: directRaw=$raw, integer=$integer, decimal=$decimal, mmol=$mmolValue")

        val valueMmol: Float
        val valueMgDl: Int
        // Raw values are converted by BloodSugarValueFilter in both units; the mmol path is used
        // only when no raw value exists, and a map with neither gives null.
        if (rawValue != null) {
            if (!BloodSugarValueFilter.isValidRaw(rawValue)) {
                AppLogger.w(
                    TAG,
                    "mapBloodSugarRecord: drop invalid ${BloodSugarValueFilter.invalidReasonRaw(rawValue)}, raw=$map"
                )
                return null
            }
            valueMmol = BloodSugarValueFilter.rawToMmolL(rawValue)
            valueMgDl = BloodSugarValueFilter.rawToMgDl(rawValue)
        } else if (mmolValue != null) {
            if (!BloodSugarValueFilter.isValidMmolL(mmolValue)) {
                AppLogger.w(
                    TAG,
                    "mapBloodSugarRecord: drop invalid ${BloodSugarValueFilter.invalidReasonMmolL(mmolValue)}, raw=$map"
                )
                return null
            }
            valueMmol = mmolValue
            // mg/dL uses a factor of 18 and truncates, so 5.6 mmol/L gives about 100.8 and then
            // 100.
            valueMgDl = (mmolValue * 18f).toInt()
        } else {
            return null
        }

        return BleBloodSugarRecord(
            timestamp = System.currentTimeMillis(),
            bloodSugarMgDl = valueMgDl,
            bloodSugarMmol = valueMmol,
            source = "device_real_time"
        )
    }

    /**
     * The decimal is in hundredths: integer 4 and decimal 35 give 4 + 35 / 100.0 = 4.35; a missing
     * decimal counts as 0, and a value that SpotMetricValuePolicy rejects gives null.
     */
    private fun mapBloodLipidRecord(map: Map<String, Any?>): BleBloodLipidRecord? {
        val integer = extractIntValue(map, listOf("bloodLipidsInteger", "cholesterolInteger", "bloodFatInteger"))
        return integer?.let { intValue ->
            val decimal =
                extractIntValue(map, listOf("bloodLipidsFloat", "cholesterolFloat", "bloodFatFloat")) ?: 0
            val value = intValue + decimal / 100.0
            if (!SpotMetricValuePolicy.isValidBloodLipid(value)) return@let null
            BleBloodLipidRecord(
                timestamp = System.currentTimeMillis(),
                totalCholesterolMmol = value,
                source = "device_real_time"
            )
        }
    }

    /**
     * Read as a float so fractional and string values are accepted, then widened to Double for
     * validation and storage.
     */
    private fun mapUricAcidRecord(map: Map<String, Any?>): BleUricAcidRecord? {
        return extractFloatValue(map, listOf("uricAcid", "uricAcidValue"))?.let { value ->
            if (!SpotMetricValuePolicy.isValidUricAcid(value.toDouble())) return@let null
            BleUricAcidRecord(
                timestamp = System.currentTimeMillis(),
                uricAcidUmol = value.toDouble(),
                source = "device_real_time"
            )
        }
    }

    // ==================== 数据库保存 ====================

    private fun saveBloodLipidToDb(record: BleBloodLipidRecord) {
        // Returns without saving when the app instance or the owner is missing; the owner's ids
        // are copied into locals before launching, so the write uses the user and device captured
        // at start.
        val app = RingApp.instance ?: return
        val owner = measurementOwner ?: return
        val deviceId = owner.deviceId
        val userId = owner.userId
        scope.launch(Dispatchers.IO) {
            // Resolves to the package-level extension taking (app, userId, deviceId, record), not
            // back to this method, because the argument list differs.
            saveBloodLipidToDb(app, userId, deviceId, record)
        }
    }

    private fun saveUricAcidToDb(record: BleUricAcidRecord) {
        val app = RingApp.instance ?: return
        val owner = measurementOwner ?: return
        val deviceId = owner.deviceId
        val userId = owner.userId
        scope.launch(Dispatchers.IO) {
            saveUricAcidToDb(app, userId, deviceId, record)
        }
    }

    /**
     * For each key in order, the top-level value is tried before the same key inside a nested
     * "data" map, and the first convertible value wins: keys ["a", "b"] with {"b": 1, "data":
     * {"a": 2}} give 2. Doubles are truncated toward zero and strings must be whole numbers, so
     * "36.5" is skipped.
     */
    private fun extractIntValue(map: Map<String, Any?>, keys: List<String>): Int? {
        fun Any?.asIntOrNull(): Int? = when (this) {
            is Number -> this.toInt()
            is String -> this.toIntOrNull()
            else -> null
        }

        for (key in keys) {
            map[key].asIntOrNull()?.let { return it }
            (map["data"] as? Map<*, *>)?.get(key)?.asIntOrNull()?.let { return it }
        }
        return null
    }

    /**
     * Same key order as extractIntValue but keeps fractions, so "36.5" gives 36.5f.
     */
    private fun extractFloatValue(map: Map<String, Any?>, keys: List<String>): Float? {
        for (key in keys) {
            map[key].asFloatOrNull()?.let { return it }
            (map["data"] as? Map<*, *>)?.get(key)?.asFloatOrNull()?.let { return it }
        }
        return null
    }

    /**
     * This wrapper logs a missing app instance, unlike the lipid, uric acid and pressure ones; a
     * missing owner still returns silently.
     */
    private fun saveHeartRateToDb(record: BleHeartRateRecord) {
        val app = RingApp.instance ?: run {
            AppLogger.w(TAG, "saveHeartRateToDb: RingApp.instance is null, skip")
            return
        }
        val owner = measurementOwner ?: return
        val deviceId = owner.deviceId
        val userId = owner.userId
        scope.launch(Dispatchers.IO) {
            // Calls the extension taking (record, userId, deviceId, app).
            saveHeartRateToDb(record, userId, deviceId, app)
        }
    }

    private fun saveSpo2ToDb(record: BleBloodOxygenRecord) {
        val app = RingApp.instance ?: run {
            AppLogger.w(TAG, "saveSpo2ToDb: RingApp.instance is null, skip")
            return
        }
        val owner = measurementOwner ?: return
        val deviceId = owner.deviceId
        val userId = owner.userId
        scope.launch(Dispatchers.IO) {
            saveSpo2ToDb(record, userId, deviceId, app)
        }
    }

    private fun saveHrvToDb(record: BleHrvRecord) {
        val app = RingApp.instance ?: run {
            AppLogger.w(TAG, "saveHrvToDb: RingApp.instance is null, skip")
            return
        }
        val owner = measurementOwner ?: return
        val deviceId = owner.deviceId
        val userId = owner.userId
        scope.launch(Dispatchers.IO) {
            saveHrvToDb(record, userId, deviceId, app)
        }
    }

    private fun saveBloodPressureToDb(record: BleBloodPressureRecord) {
        val app = RingApp.instance ?: run {
            AppLogger.w(TAG, "saveBloodPressureToDb: RingApp.instance is null, skip")
            return
        }
        val owner = measurementOwner ?: return
        val deviceId = owner.deviceId
        val userId = owner.userId
        scope.launch(Dispatchers.IO) {
            saveBloodPressureToDb(app, userId, deviceId, record)
        }
    }

    /**
     * The saver in SaveTemperatureToDb has no range check, so this check is what keeps
     * out-of-range temperatures out of storage.
     */
    private fun saveTemperatureToDb(record: BleTemperatureRecord) {
        if (!TemperatureValueFilter.isValidCelsius(record.temperature)) {
            AppLogger.w(
                TAG,
                "saveTemperatureToDb: invalid ${TemperatureValueFilter.invalidReason(record.temperature)}, skip"
            )
            return
        }
        val app = RingApp.instance ?: run {
            AppLogger.w(TAG, "saveTemperatureToDb: RingApp.instance is null, skip")
            return
        }
        val owner = measurementOwner ?: return
        val deviceId = owner.deviceId
        val userId = owner.userId
        scope.launch(Dispatchers.IO) {
            saveTemperatureToDb(userId, deviceId, record, app)
        }
    }

    private fun saveBloodSugarToDb(record: BleBloodSugarRecord) {
        val app = RingApp.instance ?: run {
            AppLogger.w(TAG, "saveBloodSugarToDb: RingApp.instance is null, skip")
            return
        }
        val owner = measurementOwner ?: return
        val deviceId = owner.deviceId
        val userId = owner.userId
        scope.launch(Dispatchers.IO) {
            saveBloodSugarToDb(app, userId, deviceId, record)
        }
    }

    private fun savePressureToDb(record: BlePressureRecord) {
        val app = RingApp.instance ?: return
        val owner = measurementOwner ?: return
        val deviceId = owner.deviceId
        val userId = owner.userId
        scope.launch(Dispatchers.IO) {
            // Calls the extension taking (record, app, userId, deviceId), which validates the
            // value once more before writing.
            savePressureToDb(record, app, userId, deviceId)
        }
    }

    // ==================== SDK数据检测 ====================

    private fun hasPressureValue(map: Map<String, Any?>): Boolean =
        listOf("pressureInteger", "pressureFloat", "pressureValue", "pressure", "stress", "stressInteger")
            .any { key ->
                map[key] != null || (map["data"] as? Map<String, Any?>)?.get(key) != null
            }

    /**
     * Presence only: any non-null value counts, even a non-numeric one that the mapper may then
     * reject.
     */
    private fun hasHeartRateValue(map: Map<String, Any?>): Boolean {
        if (map["heartRate"] != null) return true
        if (map["heartValue"] != null) return true
        if (map["hr"] != null) return true
        val body = map["data"] as? Map<String, Any?>
        if (body != null) {
            if (body["heartRate"] != null) return true
            if (body["heartValue"] != null) return true
            if (body["hr"] != null) return true
        }
        return false
    }

    private fun hasSpo2Value(map: Map<String, Any?>): Boolean {
        if (map["bloodOxygenValue"] != null) return true
        if (map["bloodOxygen"] != null) return true
        if (map["spo2"] != null) return true
        val body = map["data"] as? Map<String, Any?>
        if (body != null) {
            if (body["bloodOxygenValue"] != null) return true
            if (body["bloodOxygen"] != null) return true
            if (body["spo2"] != null) return true
        }
        return false
    }

    private fun hasBpValue(map: Map<String, Any?>): Boolean {
        if (map["bloodSBP"] != null || map["bloodDBP"] != null) return true
        if (map["SBP"] != null || map["DBP"] != null) return true
        if (map["systolic"] != null || map["diastolic"] != null) return true
        val body = map["data"] as? Map<String, Any?>
        if (body != null) {
            if (body["bloodSBP"] != null || body["bloodDBP"] != null) return true
            if (body["SBP"] != null || body["DBP"] != null) return true
            if (body["systolic"] != null || body["diastolic"] != null) return true
        }
        return false
    }

    private fun hasHrvValue(map: Map<String, Any?>): Boolean {
        if (map["hrv"] != null) return true
        if (map["hrvValue"] != null) return true
        val body = map["data"] as? Map<String, Any?>
        if (body != null) {
            if (body["hrv"] != null) return true
            if (body["hrvValue"] != null) return true
        }
        return false
    }

    /**
     * Checks tempInteger, tempFloat, tempIntValue and tempFloatValue; the tempInt and tempDec keys
     * that the mapper also reads do not make a packet count here.
     */
    private fun hasTemperatureValue(map: Map<String, Any?>): Boolean {
        if (map["tempInteger"] != null || map["tempFloat"] != null) return true
        if (map["tempIntValue"] != null || map["tempFloatValue"] != null) return true
        val body = map["data"] as? Map<String, Any?>
        if (body != null) {
            if (body["tempInteger"] != null || body["tempFloat"] != null) return true
            if (body["tempIntValue"] != null || body["tempFloatValue"] != null) return true
        }
        return false
    }

    /**
     * 血糖键存在，或综合实时上传中 `type`/`measureType` 为血糖时，视为血糖数据。
     */
    private fun hasBloodSugarValue(dataType: Int, map: Map<String, Any?>): Boolean {
        if (hasAnyKey(map, BLOOD_SUGAR_KEYS)) return true
        val measureType = extractIntValue(map, listOf("type", "measureType"))
        // Both conditions are needed: a type or measureType of 5 under any other data type does
        // not count.
        if (dataType == REAL_UPLOAD_COMPREHENSIVE && measureType == MEASUREMENT_TYPE_BLOOD_SUGAR) return true

        // The same two checks are repeated one level down, inside the nested "data" map.
        val dataMap = map["data"] as? Map<String, Any?>
        if (dataMap != null) {
            if (hasAnyKey(dataMap, BLOOD_SUGAR_KEYS)) return true
            val dataMeasureType = extractIntValue(dataMap, listOf("type", "measureType"))
            if (dataType == REAL_UPLOAD_COMPREHENSIVE && dataMeasureType == MEASUREMENT_TYPE_BLOOD_SUGAR) return true
        }
        return false
    }

    /**
     * Looks only at this map level; callers check the nested "data" map themselves.
     */
    private fun hasAnyKey(map: Map<String, Any?>, keys: List<String>): Boolean =
        keys.any { map[it] != null }

    // ==================== 测量控制 ====================

    override suspend fun start(type: MeasurementType): Result<Unit> {
        // Timers left over from an earlier run are cancelled first, so they cannot fail the new
        // run.
        clearTerminalSuccessWait()
        clearWearContactStopWait()
        // Blood lipid and uric acid need calibration first; with no app instance the check counts
        // as failed, and with no current user CalibrationGuard receives userId -1.
        if (type == MeasurementType.BLOOD_LIPID || type == MeasurementType.URIC_ACID) {
            val app = RingApp.instance
            val userId = app?.userRepository?.currentUser?.value?.userId ?: -1L
            val currentDeviceId = connectionController.currentDeviceId
            val canMeasure = if (app != null) {
                val guard = CalibrationGuard(app)
                if (type == MeasurementType.BLOOD_LIPID) {
                    guard.canMeasureBloodLipid(userId, currentDeviceId)
                } else {
                    guard.canMeasureUricAcid(userId, currentDeviceId)
                }
            } else {
                false
            }
            if (!canMeasure) {
                val message = "measurement start blocked: calibration required for $type"
                AppLogger.w(TAG, message)
                // failMeasurement publishes a Failed state even though currentType has not been
                // set for this run yet.
                failMeasurement(type, message, MeasurementFailureReason.COMMAND)
                // Each early failure carries its own negative code for ErrorMapper: -7
                // calibration, -6 not worn, and below -1 false reply, -2 timeout, -3 disconnected,
                // -4 busy, -5 cancelled.
                return Result.Failure(ErrorMapper.fromSdkError(-7, message))
            }
        }

        val now = System.currentTimeMillis()
        val wearContact = wearContactMonitor.state.value
        // The monitor snapshot decides whether to block, given the current time and a 10 s maximum
        // age; no state for the run has been set yet at this point.
        if (wearContact.blocksMeasurementStart(
                now = now,
                maxAgeMillis = WEAR_CONTACT_PREFLIGHT_MAX_AGE_MS
            )
        ) {
            val message = "measurement start blocked: ring is not worn correctly"
            AppLogger.w(TAG, "$message, wearContact=$wearContact")
            failMeasurement(type, message, reason = MeasurementFailureReason.NOT_WORN)
            return Result.Failure(ErrorMapper.fromSdkError(-6, message))
        }
        val sdkMeasurementType = mapMeasurementType(type)
        val name = mapMeasurementName(type)
        // With no connected device or no signed-in user, start returns DeviceNotFound and leaves
        // the state flow unchanged.
        val deviceId = connectionController.state.value.connectedDeviceId()
            ?: return Result.Failure(AppError.DeviceNotFound)
        val owner = RingApp.instance?.userRepository?.currentUser?.value?.userId
            ?.let { ownerUserId -> MeasurementOwner(ownerUserId, deviceId) }
            ?: return Result.Failure(AppError.DeviceNotFound)
        // Owner, type and Measuring state are set before the command is sent, so realtime packets
        // and terminals arriving while execute is still suspended are already accepted.
        measurementOwner = owner
        currentType = type
        _state.value = MeasurementState.Measuring(
            type = type,
            wearContact = wearContact
        )
        AppLogger.i(TAG, "start measurement: $type (sdkType=$sdkMeasurementType)")
        AppLogger.d(TAG, "start: type=$type, sdkType=$sdkMeasurementType, name=$name")

        return try {
            val command = YcMeasurementCommand(
                action = 1,
                measurementType = sdkMeasurementType,
                measurementName = name,
                deviceId = deviceId,
                dispatcherProvider = dispatcherProvider
            )
            when (val executeResult = commandExecutor.execute(command)) {
                is RingResult.Success -> {
                    // A Success whose payload is false counts as a refusal and fails the run.
                    if (executeResult.data) {
                        Result.success(Unit)
                    } else {
                        val message = "measurement start returned false"
                        failMeasurement(type, message)
                        Result.Failure(ErrorMapper.fromSdkError(-1, message))
                    }
                }

                is RingResult.Failed -> {
                    AppLogger.w(TAG, "start measurement failed: ${executeResult.message}")
                    failMeasurement(type, executeResult.message)
                    Result.Failure(
                        ErrorMapper.fromSdkError(
                            executeResult.code ?: -1,
                            executeResult.message
                        )
                    )
                }

                is RingResult.Timeout -> {
                    val message = "measurement start timeout: ${executeResult.timeoutMillis}ms"
                    failMeasurement(type, message)
                    Result.Failure(ErrorMapper.fromSdkError(-2, message))
                }

                RingResult.Disconnected -> {
                    val message = "measurement start failed: device disconnected"
                    failMeasurement(type, message)
                    Result.Failure(ErrorMapper.fromSdkError(-3, message))
                }

                RingResult.Busy -> {
                    val message = "measurement start failed: command queue busy"
                    failMeasurement(type, message)
                    Result.Failure(ErrorMapper.fromSdkError(-4, message))
                }

                RingResult.Cancelled -> {
                    val message = "measurement start cancelled"
                    failMeasurement(type, message)
                    Result.Failure(ErrorMapper.fromSdkError(-5, message))
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the caller's scope can unwind; in that case the state
            // stays Measuring with currentType still set.
            if (e is CancellationException) throw e
            AppLogger.e(TAG, "start measurement failed", e)
            AppLogger.e(TAG, "start failed", e)
            failMeasurement(type, e.message ?: "unknown error")
            Result.Failure(ErrorMapper.fromThrowable(e))
        }
    }

    /**
     * Sends the stop command whatever the current state is; only an accepted stop returns to Idle,
     * and every other path leaves a Failed state for this type. measurementOwner is kept in both
     * cases.
     */
    override suspend fun stop(type: MeasurementType): Result<Unit> {
        clearTerminalSuccessWait()
        clearWearContactStopWait()
        val sdkMeasurementType = mapMeasurementType(type)
        val name = mapMeasurementName(type)
        val deviceId = connectionController.currentDeviceId ?: "default_device"
        AppLogger.i(TAG, "stop measurement: $type")
        AppLogger.d(TAG, "stop: type=$type, sdkType=$sdkMeasurementType, name=$name")

        return try {
            val command = YcMeasurementCommand(
                action = 0,
                measurementType = sdkMeasurementType,
                measurementName = name,
                deviceId = deviceId,
                dispatcherProvider = dispatcherProvider
            )
            when (val executeResult = commandExecutor.execute(command)) {
                is RingResult.Success -> {
                    if (executeResult.data) {
                        _state.value = MeasurementState.Idle
                        currentType = null
                        Result.success(Unit)
                    } else {
                        val message = "measurement stop returned false"
                        failMeasurement(type, message)
                        Result.Failure(ErrorMapper.fromSdkError(-1, message))
                    }
                }

                is RingResult.Failed -> {
                    AppLogger.w(TAG, "stop measurement failed: ${executeResult.message}")
                    failMeasurement(type, executeResult.message)
                    Result.Failure(
                        ErrorMapper.fromSdkError(
                            executeResult.code ?: -1,
                            executeResult.message
                        )
                    )
                }

                is RingResult.Timeout -> {
                    val message = "measurement stop timeout: ${executeResult.timeoutMillis}ms"
                    failMeasurement(type, message)
                    Result.Failure(ErrorMapper.fromSdkError(-2, message))
                }

                RingResult.Disconnected -> {
                    val message = "measurement stop failed: device disconnected"
                    failMeasurement(type, message)
                    Result.Failure(ErrorMapper.fromSdkError(-3, message))
                }

                RingResult.Busy -> {
                    val message = "measurement stop failed: command queue busy"
                    failMeasurement(type, message)
                    Result.Failure(ErrorMapper.fromSdkError(-4, message))
                }

                RingResult.Cancelled -> {
                    val message = "measurement stop cancelled"
                    failMeasurement(type, message)
                    Result.Failure(ErrorMapper.fromSdkError(-5, message))
                }
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "stop measurement failed", e)
            AppLogger.e(TAG, "stop failed", e)
            failMeasurement(type, e.message ?: "unknown error")
            Result.Failure(ErrorMapper.fromThrowable(e))
        }
    }

    /**
     * Common end of every failed run: cancels both timers, publishes Failed with the reason, and
     * clears currentType so later data for the run is ignored. The reason defaults to COMMAND.
     */
    private fun failMeasurement(
        type: MeasurementType,
        message: String,
        reason: MeasurementFailureReason = MeasurementFailureReason.COMMAND
    ) {
        clearTerminalSuccessWait()
        clearWearContactStopWait()
        _state.value = MeasurementState.Failed(type, message, reason)
        currentType = null
    }

    /**
     * These SDK integers go into start and stop commands and are compared with
     * terminal.sdkMeasurementType, so both uses must stay in step.
     */
    private fun mapMeasurementType(type: MeasurementType): Int = when (type) {
        MeasurementType.HEART_RATE -> 0
        MeasurementType.BLOOD_PRESSURE -> 1
        MeasurementType.BLOOD_OXYGEN -> 2
        MeasurementType.TEMPERATURE -> 4
        MeasurementType.BLOOD_SUGAR -> 5
        MeasurementType.URIC_ACID -> 6
        MeasurementType.BLOOD_LIPID -> 9
        MeasurementType.HRV -> 10
        MeasurementType.PRESSURE -> 12
    }

    /**
     * Name strings sent with each command next to the SDK type number.
     */
    private fun mapMeasurementName(type: MeasurementType): String = when (type) {
        MeasurementType.HEART_RATE -> "心率"
        MeasurementType.BLOOD_PRESSURE -> "血压"
        MeasurementType.BLOOD_OXYGEN -> "血氧"
        MeasurementType.TEMPERATURE -> "体温"
        MeasurementType.BLOOD_SUGAR -> "血糖"
        MeasurementType.URIC_ACID -> "尿酸"
        MeasurementType.BLOOD_LIPID -> "血脂"
        MeasurementType.HRV -> "HRV"
        MeasurementType.PRESSURE -> "压力"
    }

    companion object {
        private const val TAG = "YcMeasurementController"

        // 设备报告成功后等待最终候选数据的时长
        private const val TERMINAL_CANDIDATE_GRACE_MS = 1_500L
        // 持续脱戴多久后自动停止测量
        private const val WEAR_CONTACT_AUTO_STOP_DELAY_MS = 3_000L
        /**
         * Passed with the current time to blocksMeasurementStart during the start preflight.
         */
        private const val WEAR_CONTACT_PREFLIGHT_MAX_AGE_MS = 10_000L
        /**
         * Equals the number mapMeasurementType gives BLOOD_SUGAR; hasBloodSugarValue compares the
         * packet's measure type against it.
         */
        private const val MEASUREMENT_TYPE_BLOOD_SUGAR = 5
        /**
         * The data type that hasBloodSugarValue treats as a comprehensive upload.
         */
        private const val REAL_UPLOAD_COMPREHENSIVE = 1546

        /**
         * Keys whose presence marks a packet as blood sugar data; bloodSugarInt and
         * bloodSugarDecimal, which the mapper also reads, are not in this list.
         */
        private val BLOOD_SUGAR_KEYS = listOf(
            "bloodSugarValue", "bloodSugar", "bloodSugarInteger", "bloodSugarFloat",
            "bloodSugarMmol", "bloodSugarMmolL", "glucose", "glucoseValue",
            "glucoseInteger", "glucoseFloat", "glucoseMmol", "glucoseMmolL",
            "bloodGlucose", "bloodGlucoseValue", "bloodGlucoseInteger", "bloodGlucoseFloat"
        )
    }

    /**
     * The user and device a run belongs to, captured once in start so results save under them even
     * if the connection or the user changes before the result arrives.
     */
    private data class MeasurementOwner(
        val userId: Long,
        val deviceId: String
    )
}
