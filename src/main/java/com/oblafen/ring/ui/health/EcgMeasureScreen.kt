/*
 * Runs a timed ECG recording on the ring, saves the result and lists past recordings. The screen
 * collects the controller's state and drives it through effects. A timer asks the ring to stop
 * after the fixed duration. Once the ring acknowledges the stop with no error, saveEcgRecord
 * grades the signal with ecgSignalQuality, writes the waveform JSON and the PNG drawn by
 * renderEcgChart, and upserts the record, and the screen then opens its result. Going back
 * mid-recording runs stopAsFailedWithoutResult in a job that is not cancelled with the screen. The
 * list below shows the saved records for the current user and the auto-connect device.
 */
package com.oblafen.ring.ui.health

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.error.AppError
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.EcgElectrodeStatus
import com.oblafen.ring.data.ble.contract.EcgMeasurementState
import com.oblafen.ring.data.ble.contract.EcgStopAckStatus
import com.oblafen.ring.data.ble.contract.RingEcgController
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.EcgRecordEntity
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import com.oblafen.ring.ui.navigation.Routes
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray

/**
 * Tag for every log line written here.
 */
private const val TAG = "EcgMeasurementScreen"

/** A recording runs this long, then stops and is saved. */
private const val ECG_DURATION_SECONDS = 30L

/** How long a stop waits for the ring's acknowledgement before ending the recording locally. */
private const val ECG_STOP_TIMEOUT_MS = 5_000L

/**
 * ECG 测量页：开始后录制 30 秒，结束并保存记录（波形 JSON、图表 PNG、信号质量判定）后打开结果页；
 * 测量中再次点击按钮则作为失败结束且不保存。下方列出本设备的历史记录。
 */
@Composable
fun EcgMeasureScreen(navController: NavHostController, reset: Boolean = false) {
    val context = LocalContext.current
    val app = remember { context.applicationContext as RingApp }
    val colors = LocalRingColors.current
    // The controller is taken once from the app's BLE client and kept for the screen's lifetime;
    // its state flow drives most of the effects below.
    val controller = remember { app.bleClient.ecgController }
    val ecgState = controller.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Holds a message such as a start failure or a stop timeout, shown under the waveform when no
    // electrode warning takes its place.
    val ecgUiMessage = remember { mutableStateOf<EcgUiMessage?>(null) }
    val isStartingEcg = remember { mutableStateOf(false) }
    // While a start or stop command is in flight, the main button is disabled so taps cannot
    // overlap.
    val isCommandRunning = remember { mutableStateOf(false) }
    // Remembered so the reset runs at most once while this screen stays composed, even if the
    // effect runs again.
    val hasAppliedOpenReset = remember { EcgOpenResetState() }
    val history = remember { mutableStateOf<List<EcgRecordEntity>>(emptyList()) }
    val user by app.userRepository.currentUser.collectAsStateWithLifecycle(null)
    val userId = user?.userId
    // Stays null until the auto-connect device id loads for the current user, and loads again when
    // the user changes.
    val deviceId by produceState<String?>(null, userId) { value = userId?.let { loadAutoConnectDeviceId(app, it) } }
    // The measuring text is passed twice to startEcgMeasurement, in both of its message slots.
    val startingMessage = stringResource(R.string.measure_status_measuring)
    val measureFailedMessage = stringResource(R.string.measure_status_failed)
    val stopTimeoutMessage = stringResource(R.string.ecg_invalid_stop_unconfirmed)
    val formatter = rememberAppTimeFormatter()
    // One snapshot of the controller state is read per composition, and the effects and UI below
    // all use it.
    val state = ecgState.value

    // "Measure again" opens this screen with reset, which clears the last recording once.
    LaunchedEffect(reset) {
        // Only the first run with reset true clears the controller and any leftover message.
        if (reset && !hasAppliedOpenReset.value) {
            controller.reset()
            ecgUiMessage.value = null
        }
        // Set on every run, so a later change of reset to true no longer resets a recording under
        // way.
        hasAppliedOpenReset.value = true
    }
    // Beat sound per accepted RR pulse while recording.
    val beatSound = remember { EcgBeatSoundPlayer(context) }
    // The player is prepared when the screen enters composition, and EcgBeatSoundDisposable is the
    // handle run when it leaves.
    DisposableEffect(beatSound) {
        beatSound.prepare()
        EcgBeatSoundDisposable(beatSound)
    }
    // Keyed on the pulse count, so each new RR pulse restarts the effect; a beat plays only while
    // recording and never for a count of zero.
    LaunchedEffect(state.rrPulseCount) {
        if (state.isMeasuring && state.rrPulseCount > 0) beatSound.playBeat()
    }
    // A running recording is stopped once it has lasted ECG_DURATION_SECONDS.
    LaunchedEffect(state.isMeasuring, state.startedAt) {
        // Keyed on isMeasuring and startedAt: a new recording restarts the timer, and an early
        // stop cancels the pending delay, so no stop is sent.
        if (state.isMeasuring) {
            delay(ECG_DURATION_SECONDS * 1000)
            // A null result from stop, as on timeout, makes the recording end locally with the
            // unconfirmed-stop message.
            withTimeoutOrNull(ECG_STOP_TIMEOUT_MS) { controller.stop() } ?: controller.forceStop(stopTimeoutMessage)
        }
    }
    // A recording the ring confirmed as stopped is saved once, then shown on the result page.
    LaunchedEffect(state.stoppedAt, user, deviceId) {
        // Nothing is saved until both the user and the device id are known, and the effect runs
        // again when they arrive.
        val uid = user?.userId ?: return@LaunchedEffect
        val did = deviceId ?: return@LaunchedEffect
        // Only a stopped recording with no error and a successful stop acknowledgement goes on to
        // be saved.
        if (state.isMeasuring || state.error != null || state.stopAckStatus != EcgStopAckStatus.ACK_SUCCESS) return@LaunchedEffect
        // The save runs off the main thread; a null id means no start time or an earlier save, so
        // no second navigation happens.
        val localId = withContext(Dispatchers.IO) { saveEcgRecord(app, state, uid, did) } ?: return@LaunchedEffect
        navController.navigate(Routes.EcgResult.createRoute(localId))
    }
    LaunchedEffect(user, deviceId) {
        val uid = user?.userId ?: return@LaunchedEffect
        val did = deviceId ?: return@LaunchedEffect
        // The range from 0 to Long.MAX_VALUE covers every record; collect suspends for as long as
        // the effect lives and restarts when the user or device changes.
        AppDatabase.getInstance(app).ecgRecordDao().observeRange(uid, did, 0L, Long.MAX_VALUE)
            .collect(EcgHistoryCollector(history))
    }

    // Each tap launches startEcgMeasurement in the screen's scope with the shared flags and
    // messages; the same lambda serves both start and stop.
    val startOrStop = {
        scope.launch {
            startEcgMeasurement(
                controller, ecgState, ecgUiMessage, isStartingEcg, isCommandRunning, app,
                startingMessage, startingMessage, measureFailedMessage, stopTimeoutMessage,
            )
        }
    }
    // While the wearing guide is on, Start opens it first; its confirm starts the recording.
    val wearGuideShown = remember { mutableStateOf(false) }
    val showWearGuide = remember { EcgShowWearGuideAction(wearGuideShown) }
    // Confirming the guide can switch it off for good, then closes it and starts at once;
    // dismissing only closes it.
    if (wearGuideShown.value) {
        EcgWearGuideDialog(
            onConfirm = { dontShowAgain ->
                if (dontShowAgain) app.healthSettingsPreferences.setShowEcgWearGuide(false)
                wearGuideShown.value = false
                startOrStop()
            },
            onDismiss = { wearGuideShown.value = false },
        )
    }

    Column(Modifier.fillMaxSize().background(colors.bgMain).verticalScroll(rememberScrollState())) {
        // NonCancellable keeps the stop running after popBackStack removes the screen and cancels
        // its scope, so the ring is still told to stop.
        RingTopBar(title = stringResource(R.string.ecg_measure_title), onBack = {
            if (state.isMeasuring) scope.launch(NonCancellable) { stopAsFailedWithoutResult(measureFailedMessage, controller, stopTimeoutMessage, ecgUiMessage, "back") }
            navController.popBackStack()
        })
        Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(16.dp))
            // Without a heart rate, two dashes stand in for the value.
            Text(
                text = state.heartRate?.let { stringResource(R.string.detail_unit_bpm_format, it) } ?: "--",
                color = colors.textPrimary,
                style = MaterialTheme.typography.displaySmall,
            )
            // Elapsed time is capped at the duration, so 32 seconds shows as "30 / 30 s".
            Text("${state.elapsedSeconds.coerceAtMost(ECG_DURATION_SECONDS)} / $ECG_DURATION_SECONDS s", color = colors.textTertiary)
            Spacer(Modifier.height(12.dp))
            // The live waveform: the last few seconds on one row of the report grid.
            BoxWithConstraints(Modifier.fillMaxWidth().height(140.dp).background(colors.surface2, RingRadius.lg)) {
                // The last 1,250 samples, half of the 2,500 that renderEcgChart puts on a row, are
                // drawn on one row, scaled by the box width over the chart's 1,350 px width.
                EcgReportCanvas(state.samples.takeLast(1250), 1, maxWidth.value / 1350f, Modifier.align(Alignment.Center))
            }
            Spacer(Modifier.height(12.dp))
            // An electrode warning takes precedence over the UI message and is always shown in the
            // warning color.
            val electrodeText = when (state.electrodeStatus) {
                EcgElectrodeStatus.OFF -> stringResource(R.string.ecg_electrode_not_contact)
                EcgElectrodeStatus.FAULT -> stringResource(R.string.ecg_electrode_abnormal)
                else -> null
            }
            (electrodeText ?: ecgUiMessage.value?.text)?.let { text ->
                val warning = electrodeText != null || ecgUiMessage.value?.isWarning == true
                Text(text, color = if (warning) colors.warning else colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(20.dp))
            // With hasResult and hasFailed fixed to false, only isMeasuring decides the label.
            val label = measurementActionLabelRes(measurementActionState(state.isMeasuring, hasResult = false, hasFailed = false))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .background(if (state.isMeasuring) colors.dividerThick else colors.accent, RoundedCornerShape(26.dp))
                    .clickable(enabled = !isCommandRunning.value) {
                        // The wearing guide is offered only when no recording is running and the
                        // preference asks for it; a tap while recording goes straight to
                        // startOrStop.
                        if (!state.isMeasuring && app.healthSettingsPreferences.shouldShowEcgWearGuide()) showWearGuide() else startOrStop()
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(stringResource(label), color = if (state.isMeasuring) colors.textPrimary else colors.bgMain)
            }
            Spacer(Modifier.height(24.dp))
            // Saved recordings, newest first; each opens its result.
            history.value.sortedByDescending { it.startedAt }.forEach { record ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { navController.navigate(Routes.EcgResult.createRoute(record.localId)) }
                        .padding(vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(formatter.formatMonthDayTime(record.startedAt), color = colors.textPrimary)
                    // A record with no diagnosis title shows an empty right column.
                    Text(record.diagnosisTitle.orEmpty(), color = colors.textSecondary)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Message shown when the ring refuses to start a recording. */
internal fun ecgStartFailureMessage(error: AppError, context: Context): String = context.getString(
    when (error) {
        // Errors about the connection or Bluetooth ask the user to connect a device; any other
        // error shows the generic failure.
        AppError.DeviceDisconnected, AppError.DeviceNotFound, AppError.BluetoothDisabled -> R.string.measure_please_connect_device
        else -> R.string.measure_status_failed
    },
)

/**
 * Ends the running recording as failed: the ring is asked to stop (waiting at most
 * ECG_STOP_TIMEOUT_MS), then the recording is closed locally with the failure, so nothing is saved.
 */
internal suspend fun stopAsFailedWithoutResult(
    message: String,
    ecgController: RingEcgController,
    stopTimeoutMessage: String,
    ecgUiMessage: MutableState<EcgUiMessage?>,
    reason: String,
) {
    AppLogger.i(TAG, "ECG stop without result: reason=$reason")
    // A stop counts as acknowledged only when it returns a non-null result within
    // ECG_STOP_TIMEOUT_MS.
    val acknowledged = withTimeoutOrNull(ECG_STOP_TIMEOUT_MS) { ecgController.stop() } != null
    val text = if (acknowledged) message else stopTimeoutMessage
    // forceStop runs whether or not the ring answered, with the plain failure text or the timeout
    // text.
    ecgController.forceStop(text)
    // The chosen text is stored as a warning, so it shows in the warning color.
    ecgUiMessage.value = EcgUiMessage(text, true)
}

/** Signal check of a finished recording; the first failing rule names the reason. */
internal fun ecgSignalQuality(state: EcgMeasurementState): EcgSignalQuality {
    // The report samples are preferred, with the live samples as the fallback when there are none.
    val samples = state.reportSamples.ifEmpty { state.samples }
    // The range is peak to peak, so samples -20, 15 and 40 give 60, and no samples give 0.
    val range = if (samples.isEmpty()) 0 else samples.max() - samples.min()
    // Order sets the reason: with the electrode off and a short recording, ELECTRODE_OFF is
    // reported, and a flat signal is judged only once the duration checks pass.
    val reason = when {
        state.electrodeStatus == EcgElectrodeStatus.OFF -> EcgInvalidReason.ELECTRODE_OFF
        state.electrodeStatus == EcgElectrodeStatus.FAULT -> EcgInvalidReason.ELECTRODE_ABNORMAL
        state.stopAckStatus != EcgStopAckStatus.ACK_SUCCESS -> EcgInvalidReason.STOP_UNCONFIRMED
        samples.isEmpty() -> EcgInvalidReason.NO_WAVE
        state.elapsedSeconds < ECG_DURATION_SECONDS -> EcgInvalidReason.SHORT_DURATION
        range == 0 -> EcgInvalidReason.LOW_AMPLITUDE
        else -> EcgInvalidReason.VALID
    }
    // Amplitude counts as present when the range is above zero, whatever the reason chosen.
    return EcgSignalQuality(reason == EcgInvalidReason.VALID, reason, range > 0, range, state.elapsedSeconds)
}

/**
 * Saves a finished recording once (keyed by its start time): the waveform as a JSON array and the
 * chart as a PNG under filesDir/ecg, and the record with its diagnosis. A valid recording waits for
 * the AI analysis; a short or empty one is insufficient, any other fault poor. Returns the record's
 * local id, or null when it was saved before.
 */
internal suspend fun saveEcgRecord(app: RingApp, state: EcgMeasurementState, userId: Long, deviceId: String): String? {
    // A recording with no start time has no key, so nothing is written.
    val startedAt = state.startedAt ?: return null
    val dao = AppDatabase.getInstance(app).ecgRecordDao()
    val clientRecordId = "ecg_$startedAt"
    // A record that already has this client id returns null before any file is written, so
    // repeated effect runs cannot duplicate files or rows.
    if (dao.getByClientRecordId(clientRecordId) != null) return null
    // The start time also names the record and both files, so the same recording always maps to
    // the same paths.
    val localId = startedAt.toString()
    val samples = state.reportSamples.ifEmpty { state.samples }
    val quality = ecgSignalQuality(state)
    val diagnosis = when {
        quality.isValid -> EcgDiagnosisKey.PENDING
        quality.reason.isInsufficientReason() -> EcgDiagnosisKey.INSUFFICIENT
        else -> EcgDiagnosisKey.POOR
    }
    // The folder must exist before the files can be written.
    File(app.filesDir, "ecg").mkdirs()
    val jsonPath = "ecg/$localId.json"
    File(app.filesDir, jsonPath).writeText(JSONArray(samples).toString())
    val imagePath = "ecg/$localId.png"
    // The PNG encoder ignores the quality value; use closes the stream even if encoding throws.
    File(app.filesDir, imagePath).outputStream().use { renderEcgChart(samples).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val now = System.currentTimeMillis()
    // The AI and server fields start empty; the filtered count is the live sample count and the
    // display count is the count actually stored and drawn.
    dao.upsert(
        EcgRecordEntity(
            localId = localId,
            clientRecordId = clientRecordId,
            userId = userId,
            deviceId = deviceId,
            startedAt = startedAt,
            stoppedAt = state.stoppedAt,
            durationSeconds = quality.elapsedSeconds.toInt(),
            heartRate = state.heartRate,
            systolic = state.sbp,
            diastolic = state.dbp,
            hrv = state.hrv,
            aiHeartRate = null,
            aiHrv = null,
            diagnoseType = null,
            isAfib = null,
            diagnosisTitle = app.getString(diagnosis.titleResId),
            diagnosisDetail = app.getString(diagnosis.detailResId),
            heavyLoad = null,
            pressureIndex = null,
            hrvNorm = null,
            bodyIndex = null,
            sympatheticParasympathetic = null,
            respiratoryRate = null,
            healthNormFlag = null,
            filteredSampleCount = state.samples.size,
            displaySampleCount = samples.size,
            waveformJsonPath = jsonPath,
            chartImagePath = imagePath,
            uploadStatus = 1,
            aiStatus = 0,
            imageUploadStatus = 0,
            serverRecordId = null,
            serverAiReportId = null,
            aiUpdatedAt = null,
            source = "device_real_time",
            measureMode = 0,
            createdAt = now,
            updatedAt = now,
        ),
    )
    // Logged with the sample count and the quality reason.
    AppLogger.i(TAG, "ECG saved: localId=$localId samples=${samples.size} quality=${quality.reason}")
    return localId
}

/** The waveform drawn on white, ten seconds (2,500 samples) a row, for the stored chart image. */
private fun renderEcgChart(samples: List<Int>): Bitmap {
    val perRow = 2_500
    // Rows round up and are clamped to 1 through 6: 7,500 samples give 3 rows, 20,000 give 6, and
    // none give 1.
    val rows = ((samples.size + perRow - 1) / perRow).coerceIn(1, 6)
    val width = 1350
    val rowHeight = 100
    // A 26 px margin sits above and below the rows, so 3 rows make an image 352 px high.
    val bitmap = Bitmap.createBitmap(width, rows * rowHeight + 52, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)
    canvas.drawColor(android.graphics.Color.WHITE)
    val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.BLACK
        strokeWidth = 1.5f
    }
    // The trace is centered on the mean and scaled by the largest deviation from it, at least 1,
    // so an empty or flat signal never divides by zero.
    val mid = if (samples.isEmpty()) 0f else samples.average().toFloat()
    val amplitude = (samples.maxOfOrNull { kotlin.math.abs(it - mid) } ?: 1f).coerceAtLeast(1f)
    // Anything past six rows, 15,000 samples, is left out of the image.
    samples.take(rows * perRow).chunked(perRow).forEachIndexed { row, chunk ->
        val centerY = 26f + row * rowHeight + rowHeight / 2f
        // Each pair of neighbouring samples is one segment 0.54 px wide (1,350 over 2,500); the
        // largest deviation reaches 40 px from the row center, which for row 0 sits at 76.
        chunk.zipWithNext().forEachIndexed { i, (a, b) ->
            canvas.drawLine(
                i * width / perRow.toFloat(), centerY - (a - mid) / amplitude * 40f,
                (i + 1) * width / perRow.toFloat(), centerY - (b - mid) / amplitude * 40f, paint,
            )
        }
    }
    return bitmap
}
