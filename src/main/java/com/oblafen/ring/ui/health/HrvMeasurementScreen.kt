/*
 * Shows a screen that runs one HRV measurement on the connected ring and presents its result. The
 * measurement controller's state flow is copied into three local values: hrv, hasResult and
 * failureState. Together with the wear flag, these values pick the icon color, the status text,
 * the button gradient and the button label. A single button cycles from start to stop to reset. A
 * timer effect marks the run as failed if no final result arrives within the timeout.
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
import androidx.compose.runtime.mutableIntStateOf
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
import com.oblafen.ring.core.common.HrvValueFilter
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.MeasurementCandidate
import com.oblafen.ring.data.ble.contract.MeasurementFailureReason
import com.oblafen.ring.data.ble.contract.MeasurementState
import com.oblafen.ring.data.ble.contract.MeasurementType
import com.oblafen.ring.data.ble.contract.RingMeasurementController
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textTertiary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Log tag used when a final HRV result is recorded.
 */
private const val HRV_MEASURE_TAG = "HrvMeasure"
/**
 * Sixty seconds, counted from the moment isMeasuring becomes true.
 */
private const val HRV_TIMEOUT_MS = 60_000L

@Composable
fun HrvMeasurementScreen(navController: NavHostController) {
    val context = LocalContext.current
    // Remembered so the application-context cast runs once per composition rather than on every
    // recomposition.
    val app = remember { context.applicationContext as RingApp }
    val measurementController = remember { app.bleClient.measurementController }
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED, so state
    // changes during that time are seen only as the latest value on return.
    val measurementState by measurementController.state.collectAsStateWithLifecycle()
    val connectionState by app.bleClient.connectionState.collectAsStateWithLifecycle()
    val capability by app.bleClient.capability.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val colors = LocalRingColors.current
    // These values persist across controller states. They are cleared only by startMeasurement,
    // the reset branch of the button, or the effects below.
    var hrv by remember { mutableIntStateOf(0) }
    var hasResult by remember { mutableStateOf(false) }
    var failureState by remember { mutableStateOf(false) }
    val measuringState = measurementState as? MeasurementState.Measuring
    // True only for an HRV run, so a controller busy with another measurement type leaves this
    // screen in its idle or result look.
    val isMeasuring = measuringState?.type == MeasurementType.HRV
    fun stopMeasurement() {
        // Runs on the IO dispatcher in the composition's scope, does not wait for the result, and
        // is cancelled if the screen leaves composition.
        scope.launch(Dispatchers.IO) { measurementController.stop(MeasurementType.HRV) }
    }
    // Give up and mark the measurement as failed if no result arrives in time.
    LaunchedEffect(isMeasuring) {
        // Because the effect is keyed on isMeasuring, it restarts when that flag changes, and a
        // run that ends before the delay cancels the pending timeout.
        if (isMeasuring) {
            delay(HRV_TIMEOUT_MS)
            // hasResult is read through its state delegate, so a result that arrived during the
            // delay prevents the failure.
            if (isMeasuring && !hasResult) {
                stopMeasurement()
                hrv = 0
                failureState = true
            }
        }
    }
    val failedState = measurementState as? MeasurementState.Failed
    // True either from a live wear-contact warning during an HRV run or from an HRV failure whose
    // reason is NOT_WORN. The colors and status text below check it first.
    val notWorn = (isMeasuring && measuringState?.wearContact?.requiresAttention == true) ||
        (failedState?.type == MeasurementType.HRV && failedState.reason == MeasurementFailureReason.NOT_WORN)

    // Runs once for each distinct controller state. States of other measurement types fall through
    // without changing the local values.
    LaunchedEffect(measurementState) {
        when (val byState = measurementState) {
            is MeasurementState.HrvResult -> {
                // A final result sets hasResult, which makes the number visible and switches the
                // button into its reset role.
                hrv = byState.record.hrvValue
                hasResult = true
                failureState = false
                AppLogger.i(HRV_MEASURE_TAG, "HRV result=$hrv")
            }
            is MeasurementState.Failed -> {
                // Failures of other measurement types are ignored, so they cannot mark this screen
                // as failed.
                if (byState.type == MeasurementType.HRV) {
                    hrv = 0
                    failureState = true
                    hasResult = false
                }
            }
            is MeasurementState.Measuring ->
                if (byState.type == MeasurementType.HRV) {
                    // Interim candidate values update hrv, but the number stays "--" until
                    // hasResult is set by a final result.
                    failureState = false
                    (byState.candidate as? MeasurementCandidate.Hrv)?.let { hrv = it.record.hrvValue }
                }
            else -> Unit
        }
    }

    // Resolved here because stringResource is composable, while startMeasurement is a plain
    // function called from a click handler.
    val unsupportedRealtimeHrvMessage = stringResource(R.string.health_toast_unsupported_realtime_hrv)
    val measurementNeedsDeviceMessage = stringResource(R.string.measure_please_connect_device)
    fun startMeasurement() {
        // A null capability, not yet known, is treated as unsupported, because only an explicit
        // true passes this check.
        if (capability?.supportsHrv != true) {
            Toast.makeText(context, unsupportedRealtimeHrvMessage, Toast.LENGTH_SHORT).show()
            return
        }
        if (connectionState !is BleConnectionState.Connected) {
            Toast.makeText(
                context,
                measurementNeedsDeviceMessage,
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        // Clears the previous outcome before starting, so an old value or failure is not shown
        // during the new run.
        hrv = 0
        hasResult = false
        failureState = false
        // Only a Failure result from start sets the failed flag. A successful start changes the
        // display only when the controller later emits Measuring.
        scope.launch(Dispatchers.IO) { if (measurementController.start(MeasurementType.HRV) is Result.Failure) failureState = true }
    }

    // Priority order: wear warning, then result, then failure, then measuring. statusColor uses
    // the same order, and both differ only in their default.
    val iconColor = when {
        notWorn -> colors.warning
        hasResult -> colors.success
        failureState -> colors.warning
        isMeasuring -> colors.accent
        else -> textPrimary
    }
    // Measuring outranks a result here, unlike the colors. For example, a stored result with an
    // active run shows the measuring text in the success color.
    val statusText = when {
        notWorn -> stringResource(R.string.measure_status_not_worn)
        isMeasuring -> stringResource(R.string.measure_status_measuring)
        hasResult -> {
            // A result of 45 classifies as "normal" and is formatted into the completed-status
            // string.
            val label = when (classifyHrv(hrv)) {
                "unknown" -> stringResource(R.string.hrv_measure_unknown)
                "low" -> stringResource(R.string.hrv_measure_low)
                "normal" -> stringResource(R.string.hrv_measure_normal)
                "good" -> stringResource(R.string.hrv_measure_good)
                else -> stringResource(R.string.hrv_measure_high)
            }
            stringResource(R.string.measure_status_complete_with_value, label)
        }
        failureState -> stringResource(R.string.measure_status_failed)
        else -> stringResource(R.string.measure_status_idle)
    }
    val statusColor = when {
        notWorn -> colors.warning
        hasResult -> colors.success
        failureState -> colors.warning
        isMeasuring -> colors.accent
        else -> textTertiary
    }
    // Failure is checked before result here. Measuring uses one flat divider color, which reads as
    // a disabled-looking button.
    val buttonGradient = when {
        isMeasuring -> listOf(colors.dividerThick, colors.dividerThick)
        failureState -> listOf(colors.warning, colors.warningGradientEnd)
        hasResult -> listOf(colors.success, colors.successGradientEnd)
        else -> listOf(colors.accent, colors.accentMid)
    }

    Column(modifier = Modifier.fillMaxSize().background(colors.bgMain)) {
        // Back sends a stop request before popping, so leaving the screen does not leave an HRV
        // run going.
        RingTopBar(
            title = stringResource(R.string.hrv_measure_title),
            onBack = {
                if (isMeasuring) stopMeasurement()
                navController.popBackStack()
            },
            tint = colors.accent
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            HrvMeasurementIcon(
                isMeasuring = isMeasuring,
                iconColor = iconColor,
                contentDescription = "HRV",
            )
            Spacer(modifier = Modifier.height(32.dp))
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.Start
            ) {
                // Shows "--" unless a final result exists, even when hrv holds a candidate value.
                Text(
                    text = if (hasResult) hrv.toString() else "--",
                    fontSize = 72.sp,
                    fontWeight = FontWeight.Bold,
                    color = iconColor,
                    lineHeight = 72.sp
                )
                Spacer(modifier = Modifier.width(5.dp))
                Text(
                    text = "ms",
                    modifier = Modifier.padding(bottom = 12.dp),
                    style = MaterialTheme.typography.bodyLarge,
                    color = textTertiary
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = statusText,
                style = MaterialTheme.typography.bodyMedium,
                color = statusColor
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp)
                .padding(bottom = 32.dp)
                .height(52.dp)
                .background(
                    brush = Brush.horizontalGradient(buttonGradient),
                    shape = RoundedCornerShape(26.dp)
                )
                .clickable {
                    // Three actions: stop while measuring, start when idle, and otherwise clear
                    // the outcome and reset the controller. The next tap after a result or failure
                    // therefore starts a fresh run.
                    if (isMeasuring) stopMeasurement()
                    else if (!hasResult && !failureState) startMeasurement()
                    else {
                        hrv = 0
                        hasResult = false
                        failureState = false
                        // Called on the main thread directly, unlike start and stop, which are
                        // launched on IO.
                        measurementController.reset()
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // The label comes from the same three flags that choose the click action, so the
            // button text and its behavior stay in step.
            Text(
                text = stringResource(
                    measurementActionLabelRes(
                        measurementActionState(isMeasuring, hasResult, failureState)
                    ),
                ),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = if (isMeasuring) textPrimary else colors.bgMain,
                letterSpacing = 0.5.sp
            )
        }
    }
}

/**
 * Passes the HRV drawable, a fixed 104 dp size, and the fixed "hrv-measurement-orbit" string to
 * MeasurementOrbitIcon. The measuring flag, color and content description are passed through from
 * the caller.
 */
@Composable
fun HrvMeasurementIcon(
    isMeasuring: Boolean,
    iconColor: Color,
    contentDescription: String,
) {
    MeasurementOrbitIcon(
        R.drawable.ic_hrv,
        104.dp,
        isMeasuring,
        iconColor,
        contentDescription,
        "hrv-measurement-orbit",
    )
}

/**
 * Maps a value to the keys that statusText matches; any other key falls to the high label there.
 * The filter check comes first, so a value that HrvValueFilter rejects is "unknown" whatever its
 * size.
 */
private fun classifyHrv(value: Int): String = when {
    !HrvValueFilter.isValid(value) -> "unknown"
    // The ranges have exclusive upper bounds: 19 is "low", 20 and 49 are "normal", 50 and 99 are
    // "good", and 100 or more is "high".
    value < 20 -> "low"
    value < 50 -> "normal"
    value < 100 -> "good"
    else -> "high"
}
