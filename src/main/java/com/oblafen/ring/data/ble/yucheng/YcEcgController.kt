/*
 * Runs one ECG measurement session on the ring. start() resets the AITools engine and local
 * counters, marks the state as measuring and sends the start command; stop() sends the end command
 * and records how the ring answered. While a session runs, handleRealData sorts incoming SDK maps
 * by type into waveform, vitals, HRV and RR updates, all folded into one MutableStateFlow exposed
 * as state. A collector launched at construction copies wear-contact changes into that state, but
 * only during a measurement. Each update replaces the whole state with a copy; the two plain var
 * fields hold per-session counters that start() clears.
 */
package com.oblafen.ring.data.ble.yucheng

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.core.error.AppError
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.command.RingCommandExecutor
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.contract.EcgElectrodeStatus
import com.oblafen.ring.data.ble.contract.EcgMeasurementState
import com.oblafen.ring.data.ble.contract.EcgPpgStatus
import com.oblafen.ring.data.ble.contract.EcgStopAckStatus
import com.oblafen.ring.data.ble.contract.RingConnectionController
import com.oblafen.ring.data.ble.contract.RingEcgController
import com.oblafen.ring.data.ble.contract.RingWearContactMonitor
import com.oblafen.ring.data.ble.contract.WearContactState
import com.oblafen.ring.data.ble.contract.WearSensorContactStatus
import com.oblafen.ring.data.ble.yucheng.commands.YcEcgMeasurementCommand
import com.yucheng.ycbtsdk.AITools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The wear-contact collector launched in init runs in scope for as long as scope stays active;
 * nothing here cancels it.
 */
class YcEcgController(
    private val scope: CoroutineScope,
    private val connection: RingConnectionController,
    private val commandExecutor: RingCommandExecutor,
    private val dispatcherProvider: DispatcherProvider,
    private val wearContactMonitor: RingWearContactMonitor,
) : RingEcgController {
    /**
     * Single source of truth for the session; every writer replaces the value with a copy rather
     * than mutating it.
     */
    private val _state = MutableStateFlow(EcgMeasurementState())
    override val state: StateFlow<EcgMeasurementState> = _state.asStateFlow()
    /**
     * Counts wave batches received so handleEcgWave can thin out its logging.
     */
    private var waveLogCount = 0
    /**
     * Zero means no RR pulse has been accepted yet, which lets the first pulse through the spacing
     * check.
     */
    private var lastAcceptedRrPulseAtMillis: Long = 0

    init {
        scope.launch {
            // Contact changes outside a measurement are ignored, so a stopped session keeps the
            // electrode and PPG status it ended with.
            wearContactMonitor.state.collect { contact ->
                if (_state.value.isMeasuring) {
                    _state.value = _state.value.withWearContact(contact)
                }
            }
        }
    }

    override suspend fun start(): Result<Unit> {
        val startedAtMillis = System.currentTimeMillis()
        // The engine is re-initialised before any wave data arrives, because feedAiSamples feeds
        // this same singleton sample by sample.
        AITools.getInstance().apply {
            init()
            initAIData()
            initHeart(ECG_AI_INITIAL_VALUE, false)
        }
        waveLogCount = 0
        lastAcceptedRrPulseAtMillis = 0
        // Measuring is set before the command is sent, so data arriving while the command is in
        // flight passes the isMeasuring gate in handleRealData. The current contact is applied
        // here because the init collector only reacts to later changes.
        _state.value = EcgMeasurementState(isMeasuring = true, startedAt = startedAtMillis)
            .withWearContact(wearContactMonitor.state.value)
        AppLogger.i(TAG, "ECG start: aiInit=true initHeart=$ECG_AI_INITIAL_VALUE mode=default")
        // When no device id is known, the command is still built with the "unknown" fallback.
        val result = commandExecutor.execute(
            YcEcgMeasurementCommand(
                start = true,
                deviceId = connection.currentDeviceId ?: "unknown",
                dispatcherProvider = dispatcherProvider,
            ),
        )
        // Every outcome except a true Success ends the session locally (isMeasuring false, error
        // text, stoppedAt) and maps to a matching AppError.
        return when (result) {
            is RingResult.Success -> {
                // A Success whose data is false is treated as a failed start, the same as an error
                // result.
                if (result.data) Result.Success(Unit) else {
                    _state.value = _state.value.copy(isMeasuring = false, error = "ECG 启动失败", stoppedAt = System.currentTimeMillis())
                    Result.Failure(AppError.Sdk(message = "ECG 启动失败"))
                }
            }
            is RingResult.Failed -> {
                _state.value = _state.value.copy(isMeasuring = false, error = result.message, stoppedAt = System.currentTimeMillis())
                Result.Failure(AppError.Sdk(message = result.message))
            }
            RingResult.Disconnected -> {
                _state.value = _state.value.copy(isMeasuring = false, error = "设备未连接", stoppedAt = System.currentTimeMillis())
                Result.Failure(AppError.DeviceDisconnected)
            }
            RingResult.Busy -> {
                _state.value = _state.value.copy(isMeasuring = false, error = "命令队列忙", stoppedAt = System.currentTimeMillis())
                Result.Failure(AppError.SyncInProgress)
            }
            RingResult.Cancelled -> {
                _state.value = _state.value.copy(isMeasuring = false, error = "命令已取消", stoppedAt = System.currentTimeMillis())
                Result.Failure(AppError.Sdk(message = "命令已取消"))
            }
            is RingResult.Timeout -> {
                _state.value = _state.value.copy(isMeasuring = false, error = "ECG 启动超时", stoppedAt = System.currentTimeMillis())
                Result.Failure(AppError.Sdk(message = "ECG 启动超时"))
            }
        }
    }

    /**
     * Every branch below ends in markStopped, so the session is closed locally even when the ring
     * gives no acknowledgement; stopAckStatus records which outcome occurred.
     */
    override suspend fun stop(): Result<Unit> {
        // STOPPING is visible to observers while the command is pending; the session still counts
        // as measuring until markStopped runs.
        _state.value = _state.value.copy(stopAckStatus = EcgStopAckStatus.STOPPING)
        AppLogger.i(TAG, "ECG stop: send appEcgTestEnd")
        val result = commandExecutor.execute(
            YcEcgMeasurementCommand(start = false, deviceId = connection.currentDeviceId ?: "unknown", dispatcherProvider = dispatcherProvider),
        )
        return when (result) {
            is RingResult.Success -> {
                val status = if (result.data) EcgStopAckStatus.ACK_SUCCESS else EcgStopAckStatus.ACK_FAILED
                AppLogger.i(TAG, "ECG stop ack: success=${result.data}")
                markStopped(if (result.data) null else "ECG 停止失败", status)
                if (result.data) Result.Success(Unit) else Result.Failure(AppError.Sdk(message = "ECG 停止失败"))
            }
            is RingResult.Failed -> {
                AppLogger.w(TAG, "ECG stop ack: failed ${result.message}")
                markStopped(result.message, EcgStopAckStatus.ACK_FAILED)
                Result.Failure(AppError.Sdk(message = result.message))
            }
            RingResult.Disconnected -> {
                AppLogger.w(TAG, "ECG stop ack: disconnected")
                markStopped("设备未连接", EcgStopAckStatus.DISCONNECTED)
                Result.Failure(AppError.DeviceDisconnected)
            }
            RingResult.Busy -> {
                AppLogger.w(TAG, "ECG stop ack: busy")
                markStopped("命令队列忙，已结束本次测量", EcgStopAckStatus.BUSY)
                Result.Failure(AppError.SyncInProgress)
            }
            RingResult.Cancelled -> {
                AppLogger.w(TAG, "ECG stop ack: cancelled")
                markStopped("命令已取消", EcgStopAckStatus.CANCELLED)
                Result.Failure(AppError.Sdk(message = "命令已取消"))
            }
            is RingResult.Timeout -> {
                AppLogger.w(TAG, "ECG stop ack: timeout")
                markStopped("ECG 停止超时，已结束本次测量", EcgStopAckStatus.ACK_TIMEOUT)
                Result.Failure(AppError.Sdk(message = "ECG 停止超时"))
            }
        }
    }

    /**
     * Nothing is recorded once the session is not measuring, so late packets cannot change a
     * finished result.
     */
    override fun handleRealData(dataType: Int, dataMap: HashMap<*, *>?) {
        if (dataMap == null || !_state.value.isMeasuring) return
        when (dataType) {
            // ECG waveform batch
            1541 -> {
                handleEcgWave(dataMap)
            }
            // Heart rate, blood pressure and HRV summary
            1539 -> {
                // firstInt tries the exact key first, then a case-insensitive match.
                val hrv = dataMap.firstInt("hrv")
                val heart = dataMap.firstInt("heartValue")
                val sbp = dataMap.firstInt("bloodSBP")
                val dbp = dataMap.firstInt("bloodDBP")
                // Heart rate and blood pressure are overwritten even with null, but a missing or
                // zero HRV keeps the previous value.
                _state.value = _state.value.copy(
                    heartRate = heart,
                    sbp = sbp,
                    dbp = dbp,
                    hrv = hrv?.takeIf { it != 0 } ?: _state.value.hrv,
                )
            }
            // HRV value
            1776 -> {
                // Passing through Float truncates, so "42.7" or 42.7 becomes 42; zero is ignored.
                val hrv = dataMap["data"].asNumberOrNull()?.toFloat()?.toInt()
                if (hrv != null && hrv != 0) _state.value = _state.value.copy(hrv = hrv)
            }
            // RR interval pulse
            1777 -> {
                // toRrMillis turns small values into milliseconds; non-positive results are
                // dropped.
                val rr = dataMap["data"].asNumberOrNull()?.toRrMillis()
                if (rr != null && rr > 0) {
                    val now = System.currentTimeMillis()
                    // The minimum spacing is 95% of the reported RR, clamped to 700–1500 ms. For
                    // example, rr=800 gives 760; rr=400 gives 380, raised to 700; rr=2000 gives
                    // 1900, lowered to 1500.
                    val acceptedIntervalMs = (rr * ECG_RR_ACCEPT_INTERVAL_RATIO)
                        .toLong()
                        .coerceIn(ECG_RR_MIN_ACCEPT_INTERVAL_MS, ECG_RR_MAX_ACCEPT_INTERVAL_MS)
                    // A pulse that arrives sooner than that spacing after the last accepted one is
                    // treated as a duplicate and discarded.
                    if (lastAcceptedRrPulseAtMillis > 0 && now - lastAcceptedRrPulseAtMillis < acceptedIntervalMs) {
                        AppLogger.d(
                            TAG,
                            "ECG rr ignored: rr=${rr}ms delta=${now - lastAcceptedRrPulseAtMillis}ms minInterval=${acceptedIntervalMs}ms",
                        )
                        return
                    }
                    lastAcceptedRrPulseAtMillis = now
                    // rrPulseCount counts every accepted pulse, while rrIntervals keeps only the
                    // most recent MAX_RR_INTERVALS values.
                    _state.value = _state.value.copy(
                        rr = rr,
                        rrPulseCount = _state.value.rrPulseCount + 1,
                        rrIntervals = (_state.value.rrIntervals + rr).takeLast(MAX_RR_INTERVALS),
                    )
                    AppLogger.d(
                        TAG,
                        "ECG rr accepted: rr=${rr}ms pulseCount=${_state.value.rrPulseCount} rrCount=${_state.value.rrIntervals.size}",
                    )
                }
            }
        }
    }

    /**
     * Clears the RR timestamp and state but leaves waveLogCount; the AI engine is only
     * re-initialised by start().
     */
    override fun reset() { lastAcceptedRrPulseAtMillis = 0; _state.value = EcgMeasurementState() }

    /**
     * Ends the session locally without sending any command to the ring.
     */
    override fun forceStop(error: String?) { markStopped(error, EcgStopAckStatus.LOCAL_FORCED) }

    private fun markStopped(error: String?, stopAckStatus: EcgStopAckStatus) {
        // Only a successful stop passes a null error, so the previous error is cleared in that
        // case.
        _state.value = _state.value.copy(isMeasuring = false, error = error, stopAckStatus = stopAckStatus, stoppedAt = System.currentTimeMillis())
    }

    /**
     * Appends a raw batch to the report buffer and its processed form to the display buffer, and
     * feeds the raw samples to AITools.
     */
    private fun handleEcgWave(dataMap: HashMap<*, *>) {
        if (!_state.value.isMeasuring) return
        // Non-numeric entries are dropped; a missing or non-list "data" value ends the call.
        val raw = (dataMap["data"] as? List<*>)?.mapNotNull { it.asNumberOrNull()?.toInt() } ?: return
        if (raw.isEmpty()) return
        val aiFedSampleCount = feedAiSamples(raw)
        val displaySamples = YcEcgWaveformProcessor.toDisplaySamples(raw)
        val measurement = _state.value
        // The state is read again after feeding and conversion, so a stop recorded in between is
        // not overwritten with isMeasuring = true.
        if (!measurement.isMeasuring) return
        // Both buffers keep only their newest samples: 13,200 for display and 30,000 raw for the
        // report.
        val nextSamples = (measurement.samples + displaySamples).takeLast(MAX_SAMPLES)
        val nextReportSamples = (measurement.reportSamples + raw).takeLast(MAX_REPORT_SAMPLES)
        // Totals are not capped, so they keep counting after the buffers start dropping old
        // samples.
        val nextTotalSampleCount = measurement.totalSampleCount + displaySamples.size
        val nextTotalReportSampleCount = measurement.totalReportSampleCount + raw.size
        val nextAiFedSampleCount = measurement.aiFedSampleCount + aiFedSampleCount
        // Arriving wave data upgrades an UNKNOWN electrode status to GOOD; a known status is kept.
        _state.value = measurement.copy(
            isMeasuring = true,
            electrodeStatus = if (measurement.electrodeStatus == EcgElectrodeStatus.UNKNOWN) EcgElectrodeStatus.GOOD else measurement.electrodeStatus,
            samples = nextSamples,
            reportSamples = nextReportSamples,
            totalSampleCount = nextTotalSampleCount,
            totalReportSampleCount = nextTotalReportSampleCount,
            aiFedSampleCount = nextAiFedSampleCount,
        )
        // Logs batches 0–4 and then every 20th batch (20, 40, …).
        if (waveLogCount < 5 || waveLogCount % 20 == 0) {
            AppLogger.i(TAG, "ECG wave received: rawBatch=${raw.size}, rawTotal=${nextReportSamples.size}, displayTotal=${nextSamples.size}, aiFedTotal=${_state.value.aiFedSampleCount}")
        }
        waveLogCount++
    }

    /**
     * Returns how many samples the engine accepted; a sample that throws is logged and left out of
     * the count without stopping the loop.
     */
    private fun feedAiSamples(samples: List<Int>): Long {
        val aiTools = AITools.getInstance()
        return samples.count { sample ->
            runCatching { aiTools.parsonAIData(sample) }
                .onFailure { AppLogger.w(TAG, "ECG parsonAIData failed: ${it.javaClass.simpleName}:${it.message}") }
                .isSuccess
        }.toLong()
    }

    /**
     * Accepts numbers as they are and numeric strings parsed as Float; anything else gives null.
     */
    private fun Any?.asNumberOrNull(): Number? = when (this) {
        is Number -> this
        is String -> toFloatOrNull()
        else -> null
    }

    /**
     * Values from 0 to 10 are read as seconds and scaled up: 0.85 becomes 850, while 850 stays
     * 850. The result is truncated to Int.
     */
    private fun Number.toRrMillis(): Int {
        val rawValue = toFloat()
        val normalizedMillis = if (rawValue in 0f..10f) rawValue * 1000f else rawValue
        return normalizedMillis.toInt()
    }

    /**
     * Maps the ECG and PPG contact readings one-to-one onto the measurement's electrode and PPG
     * status enums.
     */
    private fun EcgMeasurementState.withWearContact(contact: WearContactState): EcgMeasurementState = copy(
        electrodeStatus = when (contact.ecg) {
            WearSensorContactStatus.CONTACT -> EcgElectrodeStatus.GOOD
            WearSensorContactStatus.OFF -> EcgElectrodeStatus.OFF
            WearSensorContactStatus.FAULT -> EcgElectrodeStatus.FAULT
            WearSensorContactStatus.UNKNOWN -> EcgElectrodeStatus.UNKNOWN
        },
        ppgStatus = when (contact.ppg) {
            WearSensorContactStatus.CONTACT -> EcgPpgStatus.WORN
            WearSensorContactStatus.OFF -> EcgPpgStatus.NOT_WORN
            WearSensorContactStatus.FAULT -> EcgPpgStatus.FAULT
            WearSensorContactStatus.UNKNOWN -> EcgPpgStatus.UNKNOWN
        },
    )

    /**
     * The fallback scans every entry and compares each key's toString() to the name, ignoring
     * case.
     */
    private fun HashMap<*, *>.firstInt(key: String): Int? {
        val valueByExactKey = this[key].asNumberOrNull()?.toInt()
        if (valueByExactKey != null) return valueByExactKey

        return entries.firstOrNull { it.key?.toString()?.equals(key, ignoreCase = true) == true }
            ?.value
            ?.asNumberOrNull()
            ?.toInt()
    }

    /**
     * Buffer caps are written as products: 13,200 display samples and 30,000 report samples.
     */
    companion object {
        private const val TAG = "YcEcgController"
        private const val MAX_SAMPLES = 2200 * 6
        private const val MAX_REPORT_SAMPLES = 2500 * 12
        private const val MAX_RR_INTERVALS = 300
        private const val ECG_AI_INITIAL_VALUE = 250
        private const val ECG_RR_ACCEPT_INTERVAL_RATIO = 0.95f
        private const val ECG_RR_MIN_ACCEPT_INTERVAL_MS = 700L
        private const val ECG_RR_MAX_ACCEPT_INTERVAL_MS = 1500L
    }
}
