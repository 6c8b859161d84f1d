/*
 * Runs one pressure measurement on the connected ring and shows its value, a status line and a
 * single action button. The screen collects the measurement controller's state, the BLE connection
 * state and the device capability as lifecycle-aware state, and mirrors them into three local
 * flags: the shown value, whether a result arrived, and whether the run failed. Controller calls
 * are launched on the IO dispatcher, and one effect watching the measuring flag enforces a
 * 50-second timeout while another copies results, failures and live candidates into the flags. The
 * bottom button reads the same flags to choose start, stop or reset, and classifyPressure turns a
 * final value into a label.
 */
package com.oblafen.ring.ui.health

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.common.PressureValueFilter
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.MeasurementCandidate
import com.oblafen.ring.data.ble.contract.MeasurementFailureReason
import com.oblafen.ring.data.ble.contract.MeasurementState
import com.oblafen.ring.data.ble.contract.MeasurementType
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textTertiary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Log tag used when a pressure result is recorded.
 */
private const val PRESSURE_TAG = "PressureMeasure"

@Composable
fun PressureMeasurementScreen(navController: NavHostController) {
    val context = LocalContext.current
    // Remembered so the application lookup and controller fetch run once while the screen stays in
    // composition, not on every recomposition.
    val app = remember { context.applicationContext as RingApp }
    val measurementController = remember { app.bleClient.measurementController }
    val measurementState by measurementController.state.collectAsStateWithLifecycle()
    val connectionState by app.bleClient.connectionState.collectAsStateWithLifecycle()
    val deviceCapability by app.bleClient.capability.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val scheme = LocalRingColors.current

    // These three flags drive every colour, text and button choice below. They are held with
    // remember, so they survive recomposition but start fresh each time the screen enters
    // composition.
    var pressure by remember { mutableFloatStateOf(0f) }
    var hasResult by remember { mutableStateOf(false) }
    var measurementFailed by remember { mutableStateOf(false) }

    // Launched on the IO dispatcher in the composition's scope so the controller call stays off
    // the main thread.
    fun stop() {
        scope.launch(Dispatchers.IO) { measurementController.stop(MeasurementType.PRESSURE) }
    }

    val measuring = measurementState as? MeasurementState.Measuring
    // True only for a Measuring state whose type is PRESSURE, so a measurement of another type
    // leaves this screen idle.
    val isMeasuring = measuring?.type == MeasurementType.PRESSURE
    val isWaitingForPressureContact = isMeasuring && measuring?.wearContact?.requiresAttention == true
    // Not-worn covers two cases: a running pressure measurement whose wear contact needs
    // attention, or a pressure failure with reason NOT_WORN.
    val isPressureNotWorn = isWaitingForPressureContact ||
        (measurementState as? MeasurementState.Failed)?.let {
            it.type == MeasurementType.PRESSURE && it.reason == MeasurementFailureReason.NOT_WORN
        } == true
    // Keyed on isMeasuring, so a measurement that ends cancels the pending delay. The timeout
    // fires only after 50 000 ms of continuous measuring, and hasResult is read after the delay,
    // so a result that arrived meanwhile prevents the failure.
    LaunchedEffect(isMeasuring) {
        if (isMeasuring) {
            delay(PRESSURE_TIMEOUT_MS)
            if (!hasResult) {
                stop()
                pressure = 0f
                measurementFailed = true
            }
        }
    }

    // Re-runs for each new state object. Failed and Measuring states of other measurement types
    // are ignored, so they cannot clear or overwrite this screen's flags.
    LaunchedEffect(measurementState) {
        when (val current = measurementState) {
            is MeasurementState.PressureResult -> {
                pressure = current.record.pressureValue
                hasResult = true
                measurementFailed = false
                AppLogger.i(PRESSURE_TAG, "pressure result=${current.record.pressureValue}")
            }
            is MeasurementState.Failed -> {
                if (current.type == MeasurementType.PRESSURE) {
                    pressure = 0f
                    measurementFailed = true
                    hasResult = false
                }
            }
            is MeasurementState.Measuring -> {
                if (current.type == MeasurementType.PRESSURE) {
                    // A live candidate updates pressure, but the value text shows a number only
                    // once hasResult is true.
                    measurementFailed = false
                    (current.candidate as? MeasurementCandidate.Pressure)?.let {
                        pressure = it.record.pressureValue
                    }
                }
            }
            else -> Unit
        }
    }

    // Resolved here because stringResource is composable and start() is a plain function called
    // from a click handler.
    val unsupportedPressureToast = stringResource(R.string.health_toast_unsupported_realtime_pressure)
    val pleaseConnectDevice = stringResource(R.string.measure_please_connect_device)

    fun start() {
        val cap = deviceCapability
        // A null capability counts as unsupported, so the capability check runs before the
        // connection check and shows its own toast.
        if (cap == null || !cap.supportsPressure) {
            Toast.makeText(context, unsupportedPressureToast, Toast.LENGTH_SHORT).show()
            return
        }
        if (connectionState !is BleConnectionState.Connected) {
            Toast.makeText(context, pleaseConnectDevice, Toast.LENGTH_SHORT).show()
            return
        }
        // Flags are cleared before launching so a stale value or failure does not show while the
        // new run begins.
        pressure = 0f
        hasResult = false
        measurementFailed = false
        scope.launch(Dispatchers.IO) {
            // Only a Failure result from start marks the run failed; progress and success arrive
            // later through the observed state.
            if (measurementController.start(MeasurementType.PRESSURE) is Result.Failure) measurementFailed = true
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(scheme.bgMain)
    ) {
        // Back stops the controller only while a pressure measurement is running, then leaves the
        // screen.
        RingTopBar(
            title = stringResource(R.string.pressure_measure_title),
            onBack = {
                if (isMeasuring) stop()
                navController.popBackStack()
            },
            tint = scheme.accent,
        )

        // 中间内容区 weight(1f) 填充并垂直居中，把按钮推到底部
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Colour priority is not-worn, then result, then failure, then measuring. For example,
            // a NOT_WORN failure shows warning, not the plain failure colour.
            PressureMeasurementIcon(
                isMeasuring = isMeasuring,
                iconColor = when {
                    isPressureNotWorn -> scheme.warning
                    hasResult -> scheme.success
                    measurementFailed -> scheme.warning
                    isMeasuring -> scheme.accent
                    else -> textPrimary
                },
                contentDescription = stringResource(R.string.pressure_measure_icon_desc),
            )

            Spacer(modifier = Modifier.height(32.dp))

            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    text = if (hasResult) String.format("%.0f", pressure) else "--",
                    color = when {
                        isPressureNotWorn -> scheme.warning
                        hasResult -> scheme.success
                        measurementFailed -> scheme.warning
                        isMeasuring -> scheme.accent
                        else -> textPrimary
                    },
                    fontSize = 72.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 72.sp,
                )
                Spacer(modifier = Modifier.width(5.dp))
                Text(
                    text = stringResource(R.string.pressure_measure_unit),
                    color = textTertiary,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // The status text checks measuring before result, unlike the colours. A result of 45
            // goes through classifyPressure to "normal" and is formatted into the
            // completed-with-value string.
            Text(
                text = when {
                    isPressureNotWorn -> stringResource(R.string.measure_status_not_worn)
                    isMeasuring -> stringResource(R.string.measure_status_measuring)
                    hasResult -> stringResource(
                        R.string.measure_status_complete_with_value,
                        when (classifyPressure(pressure)) {
                            "relaxed" -> stringResource(R.string.pressure_measure_relaxed)
                            "normal" -> stringResource(R.string.pressure_measure_normal)
                            "high" -> stringResource(R.string.pressure_measure_high)
                            "very_high" -> stringResource(R.string.pressure_measure_very_high)
                            else -> stringResource(R.string.pressure_measure_unknown)
                        },
                    )
                    measurementFailed -> stringResource(R.string.measure_status_failed)
                    else -> stringResource(R.string.measure_status_idle)
                },
                color = when {
                    isPressureNotWorn -> scheme.warning
                    hasResult -> scheme.success
                    measurementFailed -> scheme.warning
                    isMeasuring -> scheme.accent
                    else -> textTertiary
                },
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // The button background follows the order measuring, failure, result, idle, so a failed
        // run shows the warning gradient even if hasResult is also set.
        val buttonBrush = when {
            isMeasuring -> Brush.horizontalGradient(listOf(scheme.dividerThick, scheme.dividerThick))
            measurementFailed -> Brush.horizontalGradient(listOf(scheme.warning, scheme.warningGradientEnd))
            hasResult -> Brush.horizontalGradient(listOf(scheme.success, scheme.successGradientEnd))
            else -> Brush.horizontalGradient(listOf(scheme.accent, scheme.accentMid))
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp)
                .padding(bottom = 32.dp)
                .height(52.dp)
                .background(buttonBrush, RoundedCornerShape(26.dp))
                .clickable {
                    // The tap cycles through three steps. While measuring it stops the run. From
                    // idle it starts one. After a result or a failure it clears the flags and
                    // resets the controller, so the next tap starts again.
                    if (isMeasuring) {
                        stop()
                    } else if (!hasResult && !measurementFailed) {
                        start()
                    } else {
                        pressure = 0f
                        hasResult = false
                        measurementFailed = false
                        measurementController.reset()
                    }
                },
            contentAlignment = androidx.compose.ui.Alignment.Center,
        ) {
            // The label comes from the same three flags, so the text always matches the action the
            // tap will take.
            Text(
                text = stringResource(measurementActionLabelRes(measurementActionState(isMeasuring, hasResult, measurementFailed))),
                color = if (isMeasuring) textPrimary else scheme.bgMain,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.5.sp,
            )
        }
    }
}

/**
 * Wraps the shared orbit icon with the pressure drawable, a fixed 104 dp container and a stable
 * test tag for UI tests.
 */
@Composable
fun PressureMeasurementIcon(
    isMeasuring: Boolean,
    iconColor: Color,
    contentDescription: String,
) {
    MeasurementOrbitIcon(
        iconRes = R.drawable.ic_pressure,
        containerSize = 104.dp,
        isMeasuring = isMeasuring,
        iconColor = iconColor,
        contentDescription = contentDescription,
        testTag = "pressure-measurement-orbit",
    )
}

/**
 * Values rejected by PressureValueFilter map to "unknown". Valid values fall into half-open bands:
 * 29.9 is relaxed, 30 and 59.9 are normal, 60 is high, and 80 or more is very_high. The returned
 * keys must match the strings in the screen's status when; any other string shows the unknown
 * label.
 */
private fun classifyPressure(value: Float): String {
    if (!PressureValueFilter.isValid(value)) return "unknown"
    return when {
        value < 30 -> "relaxed"
        value < 60 -> "normal"
        value < 80 -> "high"
        else -> "very_high"
    }
}

/**
 * The 50 000 ms limit for a pressure measurement to produce a result before the screen stops it
 * and marks it failed.
 */
private const val PRESSURE_TIMEOUT_MS = 50_000L
