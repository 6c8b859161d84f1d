/*
 * Drives one blood-sugar measurement on the connected ring and shows its progress and outcome.
 * BloodSugarMeasurementScreen collects the controller's MeasurementState and the BLE connection
 * state as Compose state. It copies the blood-sugar parts of that state into three local values
 * (reading, result flag, failure flag), and every label, color and button is derived from them. A
 * start request first passes connection and calibration checks, then runs on Dispatchers.IO, and a
 * 50-second timer stops a run that never produced a result. BloodSugarIcon spins an arc while
 * measuring, and BloodSugarStatusBlinkText pulses the status line's alpha.
 */
package com.oblafen.ring.ui.health

import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.MeasurementCandidate
import com.oblafen.ring.data.ble.contract.MeasurementFailureReason
import com.oblafen.ring.data.ble.contract.MeasurementState
import com.oblafen.ring.data.ble.contract.MeasurementType
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.local.entity.BloodSugarStatus
import com.oblafen.ring.data.user.CalibrationGuard
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.common.rememberUnitFormatter
import com.oblafen.ring.ui.navigation.Routes
import com.oblafen.ring.ui.theme.infoBlue
import com.oblafen.ring.ui.theme.localRingColors
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textTertiary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Log tag shared by every AppLogger call in this file.
 */
private const val TAG = "BloodSugarMeasure"

/** 血糖测量兜底超时，超过则停止测量并提示失败 */
private const val MEASURE_TIMEOUT_MS = 50_000L

@Composable
fun BloodSugarMeasurementScreen(navController: NavHostController) {
    val context = LocalContext.current
    // The cast means the screen only works inside a RingApp application; remember keeps the lookup
    // to the first composition.
    val app = remember { context.applicationContext as RingApp }
    val scope = rememberCoroutineScope()
    val colors = localRingColors.current
    val unitFormatter = rememberUnitFormatter()
    // Remembered once, so the collected state flow and the start/stop calls all use the same
    // controller instance.
    val measurementController = remember { app.bleClient.measurementController }
    val calibrationGuard = remember { CalibrationGuard(context.applicationContext) }
    // Until the repository emits, currentUser is null and the calibration checks below pass user
    // id 0L.
    val currentUser by app.userRepository.currentUser.collectAsState(initial = null)
    val measurementState by measurementController.state.collectAsStateWithLifecycle()
    val connectionState by app.bleClient.connectionState.collectAsStateWithLifecycle()
    // Only the Connected variant carries a device, so the flag and the device both come from the
    // same check on the connection state.
    val isConnected = connectionState is BleConnectionState.Connected
    val connectedDevice = (connectionState as? BleConnectionState.Connected)?.device
    // Uses the device id unless it is blank, then falls back to the MAC. For example, id "" with
    // mac null gives "", and no connection gives null.
    val currentDeviceMac: String? =
        connectedDevice?.let { device -> device.deviceId.ifBlank { device.mac.orEmpty() } }

    // 状态
    var bloodSugarValue by remember { mutableFloatStateOf(0f) }
    // The reading is kept in mmol/L, and 0f stands for no reading; every reset path writes 0f and
    // clears this flag.
    var hasResult by remember { mutableStateOf(false) }
    // The holder is kept under its own name because it is passed whole to
    // startBloodSugarMeasurement. measureFailed delegates to the same holder, so a write through
    // either one is seen by both.
    val measureFailedState = remember { mutableStateOf(false) }
    var measureFailed by measureFailedState

    // Recomputed only when the reading changes; the resulting string is compared against "high",
    // "low" and "normal" further down.
    val bloodSugarStatus = remember(bloodSugarValue) { BloodSugarStatus.fromMmol(bloodSugarValue) }
    // Color used for a "high" status in both the headline and the status line.
    val bloodSugarHigh = Color(0xFFFFB45C)

    // True only for a Measuring state of type BLOOD_SUGAR, so a running measurement of another
    // type leaves this screen in its idle layout.
    val isMeasuring =
        (measurementState as? MeasurementState.Measuring)?.type == MeasurementType.BLOOD_SUGAR
    // Wear problems are flagged in two cases: while measuring, if the wear contact reports it
    // needs attention; or after a blood-sugar failure with reason NOT_WORN. This flag outranks
    // every other state in the colors and status text.
    val notWorn =
        (isMeasuring &&
            (measurementState as? MeasurementState.Measuring)?.wearContact?.requiresAttention == true) ||
            ((measurementState as? MeasurementState.Failed)?.type == MeasurementType.BLOOD_SUGAR &&
                (measurementState as? MeasurementState.Failed)?.reason == MeasurementFailureReason.NOT_WORN)

    // Runs on every recomposition, so it logs each change to any state read by this composable.
    AppLogger.d(
        TAG,
        "Recompose: isMeasuring=$isMeasuring, hasResult=$hasResult, measureFailed=$measureFailed, state=$measurementState"
    )

    // 超时机制：isMeasuring=true 启动 50 秒定时器，超时自动停止并提示失败
    LaunchedEffect(isMeasuring) {
        // The effect is keyed on isMeasuring, so if measuring ends before the delay elapses, the
        // coroutine is cancelled and the timeout never fires. hasResult is read through its
        // delegate after the delay, so it sees the value current at that moment.
        if (isMeasuring) {
            AppLogger.d(TAG, "Start timeout timer (${MEASURE_TIMEOUT_MS}ms)")
            delay(MEASURE_TIMEOUT_MS)
            if (isMeasuring && !hasResult) {
                AppLogger.w(TAG, "Timeout! Stopping measurement...")
                // A failing stop is only logged, so the screen still moves into the failed state
                // below.
                try {
                    measurementController.stop(MeasurementType.BLOOD_SUGAR)
                } catch (e: Exception) {
                    AppLogger.e(TAG, "stop on timeout failed", e)
                }
                bloodSugarValue = 0f
                measureFailed = true
                hasResult = false
            }
        }
    }

    // 监听测量状态变化
    LaunchedEffect(measurementState) {
        // Keyed on the state object, so each new MeasurementState runs this block once. Only
        // blood-sugar Measuring, result and Failed states change the local values; other states
        // only log.
        AppLogger.d(TAG, "State changed: $measurementState")
        when (val state = measurementState) {
            is MeasurementState.Measuring -> {
                AppLogger.d(TAG, "Measurement in progress: type=${state.type}")
                if (state.type == MeasurementType.BLOOD_SUGAR) {
                    // 测量中，重置失败标志
                    measureFailed = false
                    // Intermediate candidates arrive while measuring. Copying their value lets the
                    // status line show the measuring-with-value text once the reading is above
                    // zero.
                    val candidate = state.candidate as? MeasurementCandidate.BloodSugar
                    if (candidate != null) {
                        bloodSugarValue = candidate.record.bloodSugarMmol
                    }
                }
            }
            is MeasurementState.BloodSugarResult -> {
                // A result sets the reading and clears the failure flag, which switches the
                // headline to the status word and the button to its result style.
                AppLogger.d(TAG, "Got BloodSugarResult: ${state.record.bloodSugarMmol} mmol/L")
                bloodSugarValue = state.record.bloodSugarMmol
                hasResult = true
                measureFailed = false
            }
            is MeasurementState.Failed -> {
                AppLogger.w(TAG, "Measurement Failed: type=${state.type}, error=${state.error}")
                // Failures of other measurement types are ignored. A blood-sugar failure resets
                // the reading to 0f, so no stale value appears in the failed state.
                if (state.type == MeasurementType.BLOOD_SUGAR) {
                    bloodSugarValue = 0f
                    measureFailed = true
                    hasResult = false
                }
            }
            // Idle leaves the local values untouched, so a result or failure stays on screen after
            // the controller returns to Idle.
            MeasurementState.Idle -> {
                AppLogger.d(TAG, "Measurement state: Idle")
            }
            else -> {
                AppLogger.d(TAG, "Measurement state: ${state::class.java.simpleName}")
            }
        }
    }

    // Resolved here, during composition, because stringResource is composable and cannot be called
    // inside the click lambda.
    val deviceNotConnectedMsg = stringResource(R.string.measure_please_connect_device)
    val calibrationIncompleteMsg = stringResource(R.string.bs_measure_complete_all_calibration)
    val calibrationNotSyncedMsg = stringResource(R.string.bs_measure_calibration_not_synced)

    // The checks run in a fixed order, and the first failing check ends the start. No connection
    // shows a toast; incomplete calibration shows a toast and opens the calibration route;
    // calibration not yet synced to the device only shows a toast. Only when all three pass are
    // the local values reset and the request launched off the main thread.
    val startMeasurement: () -> Unit = {
        // 设备未连接时不发送测量指令，直接提示
        if (!isConnected) {
            AppLogger.w(TAG, "Start measurement but device not connected")
            Toast.makeText(context, deviceNotConnectedMsg, Toast.LENGTH_SHORT).show()
        } else if (!calibrationGuard.hasAllBloodSugarCalibration(
                currentUser?.userId ?: 0L,
                currentDeviceMac
            )
        ) {
            AppLogger.w(TAG, "blood sugar measurement blocked: calibration incomplete")
            Toast.makeText(context, calibrationIncompleteMsg, Toast.LENGTH_SHORT).show()
            navController.navigate(Routes.BloodSugarCalibration.route)
        } else if (calibrationGuard.isBloodSugarCalibrationPending(
                currentUser?.userId ?: 0L,
                currentDeviceMac
            )
        ) {
            AppLogger.w(TAG, "blood sugar measurement blocked: calibration pending device sync")
            Toast.makeText(context, calibrationNotSyncedMsg, Toast.LENGTH_SHORT).show()
        } else {
            bloodSugarValue = 0f
            hasResult = false
            measureFailed = false
            // The MutableState holder is handed over rather than its Boolean value, so the call
            // can read or write the failure flag from the IO coroutine.
            scope.launch(Dispatchers.IO) {
                startBloodSugarMeasurement(measurementController, measureFailedState)
            }
        }
    }

    // Stop only sends the request; the local values change when the controller emits its next
    // state.
    val stopMeasurement: () -> Unit = {
        scope.launch(Dispatchers.IO) {
            stopBloodSugarMeasurement(measurementController)
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(colors.bgMain)) {
        // Going back during a measurement first launches a stop, then pops the back stack.
        RingTopBar(
            title = stringResource(R.string.bs_measure_title),
            onBack = {
                if (isMeasuring) stopMeasurement()
                navController.popBackStack()
            },
            tint = colors.accent,
        )

        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon spins while isMeasuring is true; its tint follows hasResult first, then
            // measureFailed.
            BloodSugarIcon(
                isMeasuring = isMeasuring,
                hasResult = hasResult,
                measureFailed = measureFailed,
            )

            Spacer(modifier = Modifier.height(32.dp))

            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // After a result, the headline is the status word rather than the number: high,
                // low, normal, or unknown for any other string. After a failure it is the failure
                // text; otherwise it is empty and not shown.
                val displayValue =
                    when {
                        hasResult -> {
                            when (bloodSugarStatus) {
                                "high" -> stringResource(R.string.bs_detail_high)
                                "low" -> stringResource(R.string.bs_detail_low)
                                "normal" -> stringResource(R.string.health_temperature_normal)
                                else -> stringResource(R.string.hrv_measure_unknown)
                            }
                        }
                        measureFailed -> {
                            stringResource(R.string.measure_failed)
                        }
                        else -> ""
                    }

                // The order of checks is notWorn, result, failure, measuring, idle. For example, a
                // NOT_WORN failure uses the warning color from the notWorn branch even though
                // measureFailed is also true.
                val valueColor =
                    when {
                        notWorn -> colors.warning
                        hasResult -> bloodSugarStatusColor(bloodSugarStatus, colors.success, bloodSugarHigh)
                        measureFailed -> colors.warning
                        isMeasuring -> colors.accent
                        else -> textPrimary
                    }

                // The headline row exists only after a result or failure, so the content below it
                // sits higher while measuring or idle.
                if (hasResult || measureFailed) {
                    Row(
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        Text(
                            text = displayValue,
                            color = valueColor,
                            fontSize = 42.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 48.sp,
                        )
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                // Formatted on every composition, even when the reading is 0f. The formatter
                // returns the value and unit texts separately, and the string resource joins them.
                val formattedValue = unitFormatter.formatBloodSugarMmolL(bloodSugarValue.toDouble())
                val valueWithUnit = stringResource(
                    R.string.measure_value_with_unit,
                    formattedValue.valueText,
                    formattedValue.unitText
                )

                // The order of checks is notWorn, measuring, result, failure, idle. While
                // measuring, the reading appears only when it is above zero: 5.6 gives the
                // measuring-with-value text, while 0f gives the plain measuring text.
                val statusText =
                    when {
                        notWorn -> stringResource(R.string.measure_status_not_worn)
                        isMeasuring -> {
                            if (bloodSugarValue > 0) {
                                stringResource(
                                    R.string.measure_status_measuring_with_value,
                                    valueWithUnit
                                )
                            } else {
                                stringResource(R.string.measure_status_measuring)
                            }
                        }

                        hasResult -> stringResource(R.string.measure_status_complete)

                        measureFailed -> stringResource(R.string.measure_status_failed)

                        else -> stringResource(R.string.measure_status_idle)
                    }

                // Unlike valueColor, this check puts isMeasuring before hasResult, so a running
                // measurement always gets the accent color here.
                val statusColor =
                    when {
                        notWorn -> colors.warning
                        isMeasuring -> colors.accent
                        hasResult -> bloodSugarStatusColor(bloodSugarStatus, colors.success, bloodSugarHigh)
                        measureFailed -> colors.warning
                        else -> textTertiary
                    }
                // Blinks only while measuring with good wear contact; a wear warning stays steady.
                BloodSugarStatusBlinkText(
                    text = statusText,
                    color = statusColor,
                    isBlinking = isMeasuring && !notWorn,
                )
            }
        }

        // 底部按钮
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp).padding(bottom = 32.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Exactly one of three buttons is shown: stop while measuring, a result/failure button
            // after an outcome, and start otherwise.
            if (isMeasuring) {
                Box(
                    modifier =
                        Modifier.fillMaxWidth()
                            .height(52.dp)
                            .background(
                                colors.dividerThick,
                                androidx.compose.foundation.shape.RoundedCornerShape(26.dp)
                            )
                            .clickable(onClick = stopMeasurement),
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
            } else if (hasResult || measureFailed) {
                // This branch is only reached when not measuring, hence the literal false; the
                // returned state chooses the button label.
                val actionState = measurementActionState(
                    isMeasuring = false,
                    hasResult = hasResult,
                    hasFailed = measureFailed,
                )
                // The background is the success gradient after a result and the warning gradient
                // after a failure.
                Box(
                    modifier =
                        Modifier.fillMaxWidth()
                            .height(52.dp)
                            .background(
                                Brush.horizontalGradient(
                                    if (hasResult) {
                                        listOf(colors.success, colors.successGradientEnd)
                                    } else {
                                        listOf(colors.warning, colors.warningGradientEnd)
                                    }
                                ),
                                androidx.compose.foundation.shape.RoundedCornerShape(26.dp)
                            )
                            .clickable {
                                // Clicking only clears the local outcome, which brings back the
                                // start button; nothing is sent to the device.
                                hasResult = false
                                measureFailed = false
                                bloodSugarValue = 0f
                            },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(measurementActionLabelRes(actionState)),
                        color = colors.bgMain,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.5.sp,
                    )
                }
            } else {
                // The start button; clicking it runs the checks in startMeasurement.
                Box(
                    modifier =
                        Modifier.fillMaxWidth()
                            .height(52.dp)
                            .background(
                                Brush.horizontalGradient(
                                    listOf(
                                        colors.accent,
                                        colors.accentMid
                                    )
                                ),
                                androidx.compose.foundation.shape.RoundedCornerShape(26.dp)
                            )
                            .clickable(onClick = startMeasurement),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.measure_action_start),
                        color = colors.bgMain,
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
 * Draws the blood-sugar icon in a 144 dp box, with a spinning arc around it while isMeasuring is
 * true. The tint is success after a result, warning after a failure, and accent otherwise. Callers
 * can swap the drawable and its description; without a description, the screen's string resource
 * is used.
 */
@Composable
fun BloodSugarIcon(
    isMeasuring: Boolean,
    hasResult: Boolean,
    measureFailed: Boolean,
    iconRes: Int = R.drawable.ic_blood_sugar,
    iconDescription: String? = null,
) {
    val colors = localRingColors.current
    // 旋转动画：匀速、不回退、只保留一段弧线，明显表示测量正在进行。
    val rotation = remember { Animatable(0f) }

    // Each pass turns from 0 to 360 degrees in 1800 ms at constant speed, then snaps back to 0;
    // since 360 and 0 are the same angle, the spin looks continuous. When isMeasuring turns false,
    // the key change cancels the loop and the else branch resets the angle to 0.
    LaunchedEffect(isMeasuring) {
        if (isMeasuring) {
            rotation.snapTo(0f)
            while (true) {
                rotation.animateTo(
                    targetValue = 360f,
                    animationSpec = tween(durationMillis = 1800, easing = LinearEasing)
                )
                rotation.snapTo(0f)
            }
        } else {
            rotation.snapTo(0f)
        }
    }

    val iconColor =
        when {
            hasResult -> colors.success
            measureFailed -> colors.warning
            else -> colors.accent
        }

    val ringColor = colors.accent

    Box(
        modifier = Modifier.size(144.dp),
        contentAlignment = Alignment.Center,
    ) {
        // 旋转指示环。
        if (isMeasuring) {
            // 136 dp leaves a 4 dp margin on every side inside the 144 dp box.
            val ringSize = 136.dp
            Canvas(modifier = Modifier.size(ringSize)) {
                val strokeWidth = 4.dp.toPx()
                // On a square canvas, this radius equals half the arc's inset box, so the faint
                // track and the arc line up. For example, at 2x density the stroke is 8 px and the
                // canvas 272 px, giving radius 128 px; the arc box is 256 px, also radius 128.
                val arcRadius = size.minDimension / 2f - strokeWidth
                val arcSize = Size(
                    width = size.width - strokeWidth * 2,
                    height = size.height - strokeWidth * 2
                )

                drawCircle(
                    color = ringColor.copy(alpha = 0.16f),
                    radius = arcRadius,
                    style = Stroke(width = strokeWidth)
                )

                // rotation.value is read inside the draw block, so each animation frame only
                // redraws the canvas. The arc starts at the top (-90 degrees), sweeps 105 degrees,
                // and is rotated about the center.
                withTransform({
                    rotate(rotation.value, center)
                }) {
                    drawArc(
                        color = ringColor,
                        startAngle = -90f,
                        sweepAngle = 105f,
                        useCenter = false,
                        topLeft = Offset(strokeWidth, strokeWidth),
                        size = arcSize,
                        style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                    )
                }
            }
        }

        // Declared after the canvas, so the icon is drawn on top of the ring.
        Image(
            painter = painterResource(id = iconRes),
            contentDescription = iconDescription ?: stringResource(R.string.bs_measure_icon_desc),
            modifier = Modifier.size(80.dp).clickable(onClick = ::bloodSugarIconClick),
            colorFilter = ColorFilter.tint(iconColor),
        )
    }
}

private fun bloodSugarIconClick() {}

/** 血糖状态颜色：high 用 highColor，low 用 infoBlue，normal 用 normalColor，其他回退 textPrimary */
private fun bloodSugarStatusColor(status: String, normalColor: Color, highColor: Color): Color =
    when (status) {
        "high" -> highColor
        "low" -> infoBlue
        "normal" -> normalColor
        else -> textPrimary
    }

/**
 * Shows one status line whose alpha pulses between 1 and 0.5 while isBlinking is true, and stays
 * fully opaque otherwise.
 */
@Composable
fun BloodSugarStatusBlinkText(text: String, color: Color, isBlinking: Boolean) {
    val alpha = remember { Animatable(1f) }

    // Each cycle fades to 0.5 over 500 ms and back to 1 over 500 ms, a one-second period. A change
    // of isBlinking cancels the loop, and the else branch snaps alpha back to 1 so the text is
    // never left dimmed.
    LaunchedEffect(isBlinking) {
        if (isBlinking) {
            while (true) {
                alpha.animateTo(0.5f, animationSpec = tween(500))
                alpha.animateTo(1f, animationSpec = tween(500))
            }
        } else {
            alpha.snapTo(1f)
        }
    }

    // copy replaces the color's own alpha with the animated value, so a translucent input color is
    // shown at full or half opacity, not scaled by its original alpha.
    Text(
        text = text,
        color = color.copy(alpha = alpha.value),
        fontSize = 14.sp,
        letterSpacing = 1.sp,
        lineHeight = 20.sp,
    )
}
