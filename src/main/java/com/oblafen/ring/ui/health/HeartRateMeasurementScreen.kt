/*
 * Runs a ring heart-rate measurement through the app's BLE measurement controller and shows the
 * live and final readings. The main composable collects the controller's state flow and the
 * connection flow. It copies them into three local states: the bpm value, a result flag and a
 * failure flag. From these and the flow state it derives the colours, the status text and which
 * bottom button appears. A launched effect marks the run as failed if no result arrives before a
 * fixed timeout. Three private composables animate the heart icon, the pulse waveform and the
 * status line from the flags passed to them, and generatePulsePoints supplies the waveform
 * geometry.
 */
package com.oblafen.ring.ui.health

import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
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
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.theme.BGMain
import com.oblafen.ring.ui.theme.gold
import com.oblafen.ring.ui.theme.successGreen
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textTertiary
import com.oblafen.ring.ui.theme.warningRed
import com.oblafen.ring.ui.theme.LocalRingColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Wait of 50 s after a heart-rate measurement starts before the screen stops it and shows failure.
 * The timer counts only while isMeasuring stays true, because the effect using it restarts
 * whenever that key changes.
 */
private const val MEASURE_TIMEOUT_MS = 50_000L

/**
 * Tag shared by every AppLogger call in this file.
 */
private const val TAG = "HeartRateMeasure"

@Composable
fun HeartRateMeasurementScreen(navController: NavHostController) {
    val context = LocalContext.current
    // The `as` cast throws if the application object is not a RingApp. remember keeps the lookup
    // to one per composition.
    val app = remember { context.applicationContext as RingApp }
    val scope = rememberCoroutineScope()
    val scheme = LocalRingColors.current

    // -- BLE states
    val controller = remember { app.bleClient.measurementController }
    // Lifecycle-aware collection, so state updates pause while the screen is below the STARTED
    // lifecycle state.
    val state = controller.state.collectAsStateWithLifecycle()
    // True only while the connection flow holds Connected. Any other connection state makes the
    // start button show a toast instead of measuring.
    val isConnected = app.bleClient.connectionState
        .collectAsStateWithLifecycle()
        .value is BleConnectionState.Connected

    // -- Local UI states
    val heartRateValue = remember { mutableIntStateOf(0) }
    // Set only by a HeartRateResult state. It stays set after the controller returns to Idle,
    // until a new start or the reset button clears it.
    val hasResult = remember { mutableStateOf(false) }
    val measureFailed = remember { mutableStateOf(false) }  // Measurement failed flag

    val measurementState = state.value
    // A Measuring state for any other MeasurementType counts as not measuring here, so this screen
    // keeps its idle, result or failed display during that measurement.
    val isMeasuring = measurementState is MeasurementState.Measuring &&
        measurementState.type == MeasurementType.HEART_RATE
    // Null unless the state is Measuring, of any type. notWorn pairs it with isMeasuring, so wear
    // contact reported by another type's measurement is ignored.
    val wearContact = (measurementState as? MeasurementState.Measuring)?.wearContact
    // True either while a heart-rate measurement reports that contact needs attention, or after a
    // heart-rate Failed state with reason NOT_WORN. Every colour and status choice below checks it
    // first.
    val notWorn = (isMeasuring && wearContact?.requiresAttention == true) ||
        (measurementState as? MeasurementState.Failed)?.let {
            it.type == MeasurementType.HEART_RATE &&
                it.reason == MeasurementFailureReason.NOT_WORN
        } == true

    // Runs on every recomposition of this function, so it logs each change of flow state or local
    // state.
    AppLogger.d(
        TAG,
        "Recompose: isMeasuring=$isMeasuring, hasResult=${hasResult.value}, measureFailed=${measureFailed.value}, state=$measurementState",
    )

    // Keyed on isMeasuring, so the pending delay is cancelled when measuring ends and a fresh
    // timer starts with each new heart-rate run. Reaching the code after delay means isMeasuring
    // stayed true for the whole timeout.
    LaunchedEffect(isMeasuring) {
        if (!isMeasuring) return@LaunchedEffect
        AppLogger.d(TAG, "Start timeout timer (${MEASURE_TIMEOUT_MS}ms)")
        delay(MEASURE_TIMEOUT_MS)
        // If still measuring and no result, stop measurement (no data = failed)
        if (isMeasuring && !hasResult.value) {
            AppLogger.w(TAG, "Timeout! Stopping measurement...")
            // An exception from stop is only logged, so the UI still switches to the failed
            // display below.
            try {
                controller.stop(MeasurementType.HEART_RATE)
            } catch (e: Exception) {
                AppLogger.e(TAG, "stop on timeout failed", e)
            }
            heartRateValue.intValue = 0
            measureFailed.value = true
            hasResult.value = false
        }
    }

    // Reruns whenever measurementState changes and maps each controller state onto the three local
    // states.
    LaunchedEffect(measurementState) {
        AppLogger.d(TAG, "State changed: ${state.value}")
        when (val current = state.value) {
            is MeasurementState.HeartRateResult -> {
                AppLogger.d(TAG, "Got HeartRateResult: bpm=${current.record.bpm}")
                // A result clears failure and switches on the completed UI. The Measuring branch
                // never sets hasResult, so live candidate bpm values show in gold until this
                // arrives.
                heartRateValue.intValue = current.record.bpm
                hasResult.value = true
                measureFailed.value = false
            }
            is MeasurementState.Failed -> {
                AppLogger.w(TAG, "Measurement Failed: type=${current.type}, error=${current.error}")
                // Failures of other measurement types leave this screen's local state untouched.
                if (current.type == MeasurementType.HEART_RATE) {
                    heartRateValue.intValue = 0
                    measureFailed.value = true
                    hasResult.value = false
                }
            }
            is MeasurementState.Measuring -> {
                AppLogger.d(TAG, "Measurement in progress: type=${current.type}")
                if (current.type == MeasurementType.HEART_RATE) {
                    // Clearing failure here lets a run that follows a failed one switch to
                    // measuring colours.
                    measureFailed.value = false  // Clear fail state while measuring
                    // If the candidate is absent or of another kind, the previous value stays.
                    // After a start that value is 0.
                    val hr = current.candidate as? MeasurementCandidate.HeartRate
                    if (hr != null) {
                        heartRateValue.intValue = hr.record.bpm
                    }
                }
            }
            // Idle changes no local state, so a completed or failed display persists after the
            // controller goes idle.
            MeasurementState.Idle -> {
                AppLogger.d(TAG, "Measurement state: Idle")
            }
            else -> {
                AppLogger.d(TAG, "Measurement state: ${current.javaClass.simpleName}")
            }
        }
    }

    // Display state calculation
    val liveColor = when {
        // liveColor colours the icon and waveform. The order is notWorn, result, failure,
        // measuring, and the accent colour is the default.
        notWorn -> warningRed
        hasResult.value -> successGreen
        measureFailed.value -> warningRed
        isMeasuring -> gold
        else -> scheme.accent
    }
    val bpmColor = when {
        // Same priority as liveColor, but with textPrimary as the default for the bpm number.
        notWorn -> warningRed
        hasResult.value -> successGreen
        measureFailed.value -> warningRed
        isMeasuring -> gold
        else -> textPrimary
    }
    val statusColor = when {
        // Unlike the two colours above, measuring outranks result and failure here, matching the
        // order used for statusText.
        notWorn -> warningRed
        isMeasuring -> gold
        hasResult.value -> successGreen
        measureFailed.value -> warningRed
        else -> textTertiary
    }
    // Status text: notWorn takes priority
    val statusText = when {
        // The order is notWorn, measuring, result, failure, idle, so a not-worn warning replaces
        // the measuring text.
        notWorn -> stringResource(R.string.measure_status_not_worn)
        isMeasuring -> stringResource(R.string.measure_status_measuring)
        hasResult.value -> {
            // Inclusive range: a result of 60 or 100 gives the normal-complete text, while 59 or
            // 101 gives the plain complete text.
            if (heartRateValue.intValue in 60..100) {
                stringResource(R.string.measure_status_complete_normal)
            } else {
                stringResource(R.string.measure_status_complete)
            }
        }
        measureFailed.value -> stringResource(R.string.measure_status_failed)
        else -> stringResource(R.string.measure_status_idle)
    }

    // Action callbacks
    val pleaseConnectDevice = stringResource(R.string.measure_please_connect_device)
    // When disconnected, only a toast appears and local state is unchanged. Otherwise local state
    // is reset on the calling thread before start is launched on IO, so an old result vanishes at
    // once.
    val startMeasurement = {
        if (!isConnected) {
            AppLogger.w(TAG, "Start measurement but device not connected")
            Toast.makeText(context, pleaseConnectDevice, Toast.LENGTH_SHORT).show()
        } else {
            // Reset UI state
            heartRateValue.intValue = 0
            hasResult.value = false
            measureFailed.value = false

            // Start BLE measurement
            scope.launch(Dispatchers.IO) {
                try {
                    // A Result.Failure or any other exception sets the failure flag; this state
                    // write happens on the IO dispatcher. Rethrowing CancellationException lets
                    // cancellation of the remembered scope end the coroutine normally.
                    if (controller.start(MeasurementType.HEART_RATE) is Result.Failure) measureFailed.value = true
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    measureFailed.value = true
                }
            }
        }
    }

    // The return value of stop is not examined here. The UI changes only through the controller's
    // state flow or the timeout effect.
    val stopMeasurement = {
        scope.launch(Dispatchers.IO) {
            controller.stop(MeasurementType.HEART_RATE)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BGMain),
    ) {
        // Back stops the run only while a heart-rate measurement is active, then pops the
        // destination.
        RingTopBar(
                title = stringResource(R.string.hr_measure_title),
                onBack = {
                    // Back button: stop measurement if in progress, then pop
                    if (isMeasuring) {
                        stopMeasurement()
                    }
                    navController.popBackStack()
                },
                tint = gold,
            )

        // Middle display area
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Heart icon
            HeartSmallIcon(isMeasuring = isMeasuring, hasResult = hasResult.value, measureFailed = measureFailed.value, color = liveColor)

            Spacer(modifier = Modifier.height(32.dp))

            // Pulse waveform
            PulseWave(isMeasuring = isMeasuring, hasResult = hasResult.value, measureFailed = measureFailed.value, color = liveColor)

            Spacer(modifier = Modifier.height(32.dp))

            // Heart rate value
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Row(verticalAlignment = Alignment.Bottom) {
                    // Failure always shows "--", even if a nonzero value is still stored.
                    // Otherwise any positive value appears, including live candidate values during
                    // measuring.
                    Text(
                        text = when {
                            measureFailed.value -> "--"
                            heartRateValue.intValue > 0 -> heartRateValue.intValue.toString()
                            else -> "--"
                        },
                        color = bpmColor,
                        fontSize = 56.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 56.sp,
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = "bpm",
                        color = textTertiary,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                // Status text with blinking animation
                StatusBlinkText(
                    text = statusText,
                    color = statusColor,
                    isBlinking = isMeasuring && !notWorn,
                )
            }
        }

        // Bottom action button
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp)
                .padding(bottom = 32.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Three mutually exclusive buttons: stop while measuring, start when there is neither
            // a result nor a failure, and otherwise a reset button.
            if (isMeasuring) {
                // Measuring: stop button
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .background(
                            scheme.dividerThick,
                            RoundedCornerShape(26.dp)
                        )
                        .clickable(onClick = { stopMeasurement() }),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.measure_action_stop),
                        color = textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.5.sp,
                    )
                }
            } else if (!hasResult.value && !measureFailed.value) {
                // Initial state: start button
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .background(
                            Brush.horizontalGradient(listOf(scheme.accent, scheme.accentMid)),
                            RoundedCornerShape(26.dp)
                        )
                        .clickable(onClick = { startMeasurement() }),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.measure_action_start),
                        color = scheme.bgMain,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.5.sp,
                    )
                }
            } else {
                // Completed or failed: reset to the initial state
                val bgColors = if (hasResult.value) {
                    // Success gradient after a result, warning gradient after a failure.
                    listOf(scheme.success, scheme.successGradientEnd)
                } else {
                    listOf(scheme.warning, scheme.warningGradientEnd)
                }
                // The reset button only clears local state and makes no controller call. The start
                // button then reappears for the next run.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .background(Brush.horizontalGradient(bgColors), RoundedCornerShape(26.dp))
                        .clickable(onClick = {
                            hasResult.value = false
                            measureFailed.value = false
                            heartRateValue.intValue = 0
                        }),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label comes from the three flags; isMeasuring is always false in this
                    // branch.
                    Text(
                        text = stringResource(
                            measurementActionLabelRes(
                                measurementActionState(
                                    isMeasuring = isMeasuring,
                                    hasResult = hasResult.value,
                                    hasFailed = measureFailed.value,
                                ),
                            ),
                        ),
                        color = scheme.bgMain,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.5.sp,
                    )
                }
            }

        }
    }
}

/**
 * Heart icon that beats while measuring and fades in and out while failed. The two animations run
 * in separate effects, one on scale and one on tint alpha.
 */
@Composable
private fun HeartSmallIcon(
    isMeasuring: Boolean,
    hasResult: Boolean,
    measureFailed: Boolean,
    color: Color,
) {
    // Heartbeat scale animation (during measurement)
    val scale = remember { Animatable(1f) }
    // When not measuring, the scale eases back to 1 over 200 ms. While measuring, the loop plays a
    // double beat: up to 1.15 and back in 240 ms, a 150 ms pause, up to 1.1 and back in 200 ms,
    // then an 800 ms pause, about 1.39 s per cycle. A change of isMeasuring cancels the loop.
    LaunchedEffect(isMeasuring) {
        if (!isMeasuring) {
            scale.animateTo(1f, tween(200))
            return@LaunchedEffect
        }
        while (true) {
            scale.animateTo(1.15f, tween(120))
            scale.animateTo(1.0f, tween(120))
            delay(150)
            scale.animateTo(1.1f, tween(100))
            scale.animateTo(1.0f, tween(100))
            delay(800)
        }
    }

    // Failed blink animation
    val alphaAnim = remember { Animatable(1f) }
    // While failed, the alpha cycles 1 → 0.4 → 1 every 800 ms. Clearing the failure snaps it back
    // to fully opaque.
    LaunchedEffect(measureFailed) {
        if (!measureFailed) {
            alphaAnim.snapTo(1f)
            return@LaunchedEffect
        }
        while (true) {
            alphaAnim.animateTo(0.4f, tween(400))
            alphaAnim.animateTo(1.0f, tween(400))
        }
    }

    Image(
        painter = painterResource(R.drawable.ic_heart_measure),
        contentDescription = stringResource(R.string.hr_measure_icon_desc),
        modifier = Modifier.size(48.dp).scale(scale.value),
        colorFilter = ColorFilter.tint(color.copy(alpha = alphaAnim.value)),
    )
}

@Composable
private fun PulseWave(
    isMeasuring: Boolean,
    hasResult: Boolean,
    measureFailed: Boolean,
    color: Color,
) {
    // Draws three faint guide lines, then either the pulse path (animated or static) or a flat
    // idle line.
    val scheme = LocalRingColors.current
    // Flowing ECG waveform animation (only when measuring)
    val dashOffset = remember { Animatable(0f) }
    // Resets the offset to 0 on each key change. While measuring, it runs from 0 to 1 linearly
    // every 1200 ms and restarts, and it only stops when the effect is cancelled.
    LaunchedEffect(isMeasuring) {
        dashOffset.snapTo(0f)
        if (!isMeasuring) return@LaunchedEffect
        dashOffset.animateTo(
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(1200, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
        )
    }

    // Fixed alpha for each display state, checked in the same order as the drawing branches below.
    val opacity = when {
        isMeasuring -> 1.0f
        hasResult -> 0.6f
        measureFailed -> 0.5f
        else -> 0.4f
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(80.dp),
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            val midY = h / 2

            // Three baselines (dimmer)
            drawLine(scheme.dividerFaint, Offset(0f, midY), Offset(w, midY), strokeWidth = 1f)
            // The outer guides sit a quarter of the height from the centre. For example, at h=80
            // px the lines fall at y=20, 40 and 60.
            drawLine(scheme.dividerGhost, Offset(0f, midY - h * 0.25f), Offset(w, midY - h * 0.25f), strokeWidth = 1f)
            drawLine(scheme.dividerGhost, Offset(0f, midY + h * 0.25f), Offset(w, midY + h * 0.25f), strokeWidth = 1f)

            // The pulse shape appears for measuring, result and failure; the idle state gets a
            // flat line at mid-height.
            if (isMeasuring || hasResult || measureFailed) {
                // Flowing pulse curve
                val path = Path()
                val points = generatePulsePoints(w, h)
                // generatePulsePoints always returns 21 points, so indexing the first one cannot
                // go out of range.
                path.moveTo(points[0].x, points[0].y)
                for (i in 1 until points.size) {
                    path.lineTo(points[i].x, points[i].y)
                }

                if (isMeasuring) {
                    // The dash pattern is one lit segment of 0.3 × cycleWidth followed by a gap of
                    // 0.7 × cycleWidth. For example, with w=1000 px the cycle is 1200, the lit
                    // stretch is 360 and the gap is 840. The phase sweeps from 0 to -1200 each 1.2
                    // s, exactly one pattern length, so the restart is seamless.
                    val cycleWidth = w * 1.2f
                    val phase = -dashOffset.value * cycleWidth
                    drawPath(
                        path = path,
                        color = color.copy(alpha = opacity),
                        style = Stroke(
                            width = 2.5f.dp.toPx(),
                            cap = StrokeCap.Round,
                            pathEffect = PathEffect.dashPathEffect(
                                intervals = floatArrayOf(cycleWidth * 0.3f, cycleWidth * 0.7f),
                                phase = phase,
                            ),
                        ),
                    )
                } else {
                    // Without the dash effect, the whole pulse path is drawn steadily for the
                    // result and failed states.
                    drawPath(
                        path = path,
                        color = color.copy(alpha = opacity),
                        style = Stroke(width = 2.5f.dp.toPx(), cap = StrokeCap.Round),
                    )
                }
            } else {
                // Flat line (idle)
                drawLine(color.copy(alpha = opacity), Offset(0f, midY), Offset(w, midY), strokeWidth = 2.5f.dp.toPx())
            }
        }
    }
}

/**
 * Splits the width into four equal sections. Each of the first three has a spike up and down
 * between 0.15 and 0.2 of its section, back at baseline by 0.25 and flat to 0.35. The last spike
 * returns at 0.25, then the line runs flat to the right edge. For example, at h=80: midY=40 and
 * amp=28, so the second cycle peaks at y=12 and dips to y=62.4.
 */
private fun generatePulsePoints(width: Float, height: Float): List<Offset> {
    val midY = height / 2f
    val amp = height * 0.35f
    val section = width / 4f

    return listOf(
        Offset(0f, midY),
        // ECG main peak
        Offset(section * 0.1f, midY),
        Offset(section * 0.15f, midY - amp * 0.8f),
        Offset(section * 0.2f, midY + amp * 0.7f),
        Offset(section * 0.25f, midY),
        Offset(section * 0.35f, midY),

        // Second cycle
        Offset(section * 1f + section * 0.1f, midY),
        Offset(section * 1f + section * 0.15f, midY - amp * 1.0f),
        Offset(section * 1f + section * 0.2f, midY + amp * 0.8f),
        Offset(section * 1f + section * 0.25f, midY),
        Offset(section * 1f + section * 0.35f, midY),

        // Third cycle
        Offset(section * 2f + section * 0.1f, midY),
        Offset(section * 2f + section * 0.15f, midY - amp * 0.9f),
        Offset(section * 2f + section * 0.2f, midY + amp * 0.75f),
        Offset(section * 2f + section * 0.25f, midY),
        Offset(section * 2f + section * 0.35f, midY),

        // Last segment
        Offset(section * 3f + section * 0.1f, midY),
        Offset(section * 3f + section * 0.15f, midY - amp * 0.85f),
        Offset(section * 3f + section * 0.2f, midY + amp * 0.7f),
        Offset(section * 3f + section * 0.25f, midY),

        Offset(width, midY),
    )
}

@Composable
private fun StatusBlinkText(
    text: String,
    color: Color,
    isBlinking: Boolean,
) {
    // Starts fully opaque. While blinking, the alpha cycles 1 → 0.5 → 1 every second; when
    // blinking stops it snaps back to 1. The screen passes blinking only while measuring and worn.
    val alphaAnim = remember { Animatable(1f) }
    LaunchedEffect(isBlinking) {
        if (!isBlinking) {
            alphaAnim.snapTo(1f)
            return@LaunchedEffect
        }
        while (true) {
            alphaAnim.animateTo(0.5f, tween(500))
            alphaAnim.animateTo(1.0f, tween(500))
        }
    }
    Text(
        text = text,
        color = color.copy(alpha = alphaAnim.value),
        fontSize = 14.sp,
        letterSpacing = 1.sp,
        lineHeight = 20.sp,
    )
}
