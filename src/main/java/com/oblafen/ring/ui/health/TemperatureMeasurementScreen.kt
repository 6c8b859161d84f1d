/*
 * Runs one on-demand temperature reading from the ring and shows it. The screen collects the
 * measurement controller's state flow, the connection flow and the capability flow, then copies
 * what matters into three local values: temperature, hasResult and failed. The colors, status
 * text, number text and button label are all derived from those values together with active and
 * notWorn. A run starts through the start lambda, which checks capability and then connection. It
 * is stopped through stop and cleared through controller.reset. A 60-second effect marks the run
 * failed if no result arrives in time.
 */
package com.oblafen.ring.ui.health

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.MeasurementCandidate
import com.oblafen.ring.data.ble.contract.MeasurementFailureReason
import com.oblafen.ring.data.ble.contract.MeasurementState
import com.oblafen.ring.data.ble.contract.MeasurementType
import com.oblafen.ring.data.ble.contract.RingMeasurementController
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.common.rememberUnitFormatter
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.TextPrimary
import com.oblafen.ring.ui.theme.TextTertiary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val TEMPERATURE_TAG = "TemperatureMeasure"
/**
 * Counted from the moment active becomes true, not from the tap, because the timeout effect is
 * keyed on active.
 */
private const val TEMPERATURE_TIMEOUT_MS = 60_000L

@Composable
fun TemperatureMeasurementScreen(navController: NavHostController) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not a RingApp.
    val app = remember { context.applicationContext as RingApp }
    val formatter = rememberUnitFormatter()
    val controller = remember { app.bleClient.measurementController }
    val measurementState by controller.state.collectAsStateWithLifecycle()
    val connectionState by app.bleClient.connectionState.collectAsStateWithLifecycle()
    val capability by app.bleClient.capability.collectAsStateWithLifecycle()
    val colors = LocalRingColors.current
    val scope = rememberCoroutineScope()

    // A value of 0f stands for "no reading". The number text and the formatter input below both
    // treat any value of 0 or less as empty.
    var temperature by remember { mutableFloatStateOf(0f) }
    var hasResult by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    val measuring = measurementState as? MeasurementState.Measuring
    // This is true only while the controller is measuring TEMPERATURE. A run of any other
    // measurement type leaves active false, so this screen stays idle.
    val active = measuring?.type == MeasurementType.TEMPERATURE
    // Because && binds tighter than ||, this reads as (active and the wear contact needs
    // attention) or (the last failure was a TEMPERATURE run failing with NOT_WORN). The second
    // case keeps the warning visible after the run has ended.
    val notWorn = active && measuring?.wearContact?.requiresAttention == true ||
        (measurementState as? MeasurementState.Failed)?.let {
            it.type == MeasurementType.TEMPERATURE && it.reason == MeasurementFailureReason.NOT_WORN
        } == true

    // Give up when no result arrives within the timeout.
    LaunchedEffect(active) {
        // Changing active cancels the running delay. If active turns true again later, the full 60
        // s starts over.
        if (active) {
            delay(TEMPERATURE_TIMEOUT_MS)
            // Both hasResult and temperature are state-backed, so this check sees the value as it
            // is when the delay ends. A result that arrived during the wait keeps the run from
            // being marked failed.
            if (!hasResult) {
                stop(scope, controller)
                temperature = 0f
                failed = true
            }
        }
    }

    // The effect reruns whenever a new state value is emitted. Any state that is not listed, and
    // any state for another measurement type, leaves the local values unchanged.
    LaunchedEffect(measurementState) {
        when (val state = measurementState) {
            is MeasurementState.TemperatureResult -> {
                temperature = state.record.temperature
                hasResult = true
                failed = false
                AppLogger.i(TEMPERATURE_TAG, "temperature result=$temperature")
            }
            is MeasurementState.Failed -> if (state.type == MeasurementType.TEMPERATURE) {
                temperature = 0f
                failed = true
                hasResult = false
            }
            is MeasurementState.Measuring -> if (state.type == MeasurementType.TEMPERATURE) {
                failed = false
                // If the candidate is missing or is not a Temperature candidate, the previous
                // temperature is kept. A partial reading therefore stays on screen between
                // Measuring updates.
                temperature = (state.candidate as? MeasurementCandidate.Temperature)?.record?.temperature
                    ?: temperature
            }
            else -> Unit
        }
    }

    val unsupportedTemperatureToast = stringResource(R.string.health_toast_unsupported_realtime_temperature)
    val deviceNotConnectedToast = stringResource(R.string.measure_please_connect_device)
    // Capability is checked before connection, so an unsupported or still-null capability shows
    // the unsupported toast even when the ring is disconnected.
    val start = {
        if (capability?.supportsTemperature != true) {
            Toast.makeText(
                context,
                unsupportedTemperatureToast,
                Toast.LENGTH_SHORT,
            ).show()
        } else if (connectionState !is BleConnectionState.Connected) {
            Toast.makeText(context, deviceNotConnectedToast, Toast.LENGTH_SHORT).show()
        } else {
            // The previous reading and flags are cleared before the launch, so an old value does
            // not show while the controller starts.
            temperature = 0f
            hasResult = false
            failed = false
            scope.launch(Dispatchers.IO) {
                // Only a Failure result is handled here. On success, the screen waits for the
                // state flow to report Measuring, which is what makes active true.
                if (controller.start(MeasurementType.TEMPERATURE) is Result.Failure) failed = true
            }
        }
    }
    // The checks run in order, so the first true condition wins. For example, an active run with
    // poor wear contact shows warning rather than accent.
    val accent = when {
        notWorn -> colors.warning
        hasResult -> colors.success
        failed -> colors.warning
        active -> colors.accent
        else -> colors.textPrimary
    }
    // Unlike accent, this checks active before hasResult. For example, a result of 36.8 counts as
    // normal because 36 ≤ 36.8 ≤ 37.2, and it shows the normal-range text inside the complete
    // message.
    val status = when {
        notWorn -> stringResource(R.string.measure_status_not_worn)
        active -> stringResource(R.string.measure_status_measuring)
        hasResult -> stringResource(
            R.string.measure_status_complete_with_value,
            when (classifyTemperature(temperature)) {
                "low" -> stringResource(R.string.health_temperature_low)
                "normal" -> stringResource(R.string.temp_measure_normal_range)
                else -> stringResource(R.string.health_temperature_high)
            },
        )
        failed -> stringResource(R.string.measure_status_failed)
        else -> stringResource(R.string.measure_status_idle)
    }
    val statusColor = when {
        notWorn -> colors.warning
        hasResult -> colors.success
        failed -> colors.warning
        active -> colors.accent
        else -> TextTertiary
    }
    // Values of 0 or less are formatted as 0.0. Only unitText is always shown, because the number
    // text further down falls back to "--".
    val display = formatter.formatTemperatureCelsius(
        temperature.takeIf { it > 0f }?.toDouble() ?: 0.0,
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bgMain),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        RingTopBar(
            title = stringResource(R.string.temp_measure_title),
            onBack = {
                if (active) stop(scope, controller)
                navController.popBackStack()
            },
            tint = colors.accent,
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TemperatureMeasurementIcon(
                isMeasuring = active,
                iconColor = accent,
                contentDescription = stringResource(R.string.temp_measure_icon_desc),
                tintIcon = active || hasResult || failed,
            )
            Spacer(Modifier.height(32.dp))
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.Start,
            ) {
                // A live value is shown during a run only once a positive candidate temperature
                // has arrived.
                Text(
                    text = if (hasResult || (active && temperature > 0f)) display.valueText else "--",
                    color = accent,
                    fontSize = 56.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 56.sp,
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    text = display.unitText,
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = TextTertiary,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = status,
                color = statusColor,
                letterSpacing = 1.sp,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp)
                .padding(bottom = 32.dp)
                .height(52.dp)
                .background(
                    brush = Brush.horizontalGradient(
                        when {
                            // Here failed is checked before hasResult, the reverse of the accent
                            // and status order.
                            active -> listOf(colors.dividerThick, colors.dividerThick)
                            failed -> listOf(colors.warning, colors.warningGradientEnd)
                            hasResult -> listOf(
                                colors.success,
                                colors.successGradientEnd,
                            )
                            else -> listOf(colors.accent, colors.accentMid)
                        },
                    ),
                    shape = RoundedCornerShape(26.dp),
                )
                .then(
                    if (active) {
                        Modifier.border(1.dp, colors.borderWeak, RoundedCornerShape(26.dp))
                    } else {
                        Modifier
                    },
                )
                .clickable {
                    // The same button has three roles. It stops an active run, clears a finished
                    // run back to idle, or starts a new run when idle.
                    if (active) {
                        stop(scope, controller)
                    } else if (hasResult || failed) {
                        temperature = 0f
                        hasResult = false
                        failed = false
                        // reset is called directly on the click thread, while start and stop run
                        // in coroutines on Dispatchers.IO.
                        controller.reset()
                    } else {
                        start()
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(
                    measurementActionLabelRes(
                        measurementActionState(active, hasResult, failed),
                    ),
                ),
                color = if (active) TextPrimary else colors.bgMain,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.5.sp,
            )
        }
    }
}

/**
 * The stop call is started and not awaited, and it leaves the local values untouched. The screen
 * relies on the state flow to turn active false. The back button, the action button and the
 * timeout all use it.
 */
private fun stop(
    scope: CoroutineScope,
    controller: RingMeasurementController,
) {
    // The launch runs in the composition's scope. If the screen leaves composition right after
    // onBack, that scope is cancelled, and the launched stop can be cancelled with it.
    scope.launch(Dispatchers.IO) { controller.stop(MeasurementType.TEMPERATURE) }
}

/**
 * Passes a fixed icon, a 72 dp container and a test tag to MeasurementOrbitIcon. tintIcon is false
 * only when the screen is idle.
 */
@Composable
fun TemperatureMeasurementIcon(
    isMeasuring: Boolean,
    iconColor: Color,
    contentDescription: String,
    tintIcon: Boolean = true,
) {
    MeasurementOrbitIcon(
        iconRes = R.drawable.ic_temperature,
        containerSize = 72.dp,
        isMeasuring = isMeasuring,
        iconColor = iconColor,
        contentDescription = contentDescription,
        testTag = "temperature-measurement-orbit",
        tint = tintIcon,
    )
}

/**
 * Below 36 is "low", 36 through 37.2 inclusive is "normal", and anything above is "high". For
 * example, 37.3 gives "high". The caller shows every value other than "low" and "normal" with the
 * high text.
 */
private fun classifyTemperature(value: Float): String = when {
    value < 36f -> "low"
    value <= 37.2f -> "normal"
    else -> "high"
}
