/*
 * Renders the blood-pressure measurement page and turns the shared measurement controller's state
 * flow into local display state. BloodPressureMeasurementScreen collects the controller state, the
 * BLE connection state and the current user. One effect copies results, live candidate values and
 * failures into four remembered variables, and another enforces the 60-second timeout. The start
 * action checks the connection and calibration before launching controller.start on the IO
 * dispatcher, while the stop button, back navigation and the timeout call controller.stop. The
 * flags isMeasuring, hasResult and measureFailed then choose the icon colour, the Canvas waveform
 * built from generatePulsePoints, the blinking status text and which bottom button is shown.
 */
package com.oblafen.ring.ui.health

import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.oblafen.ring.data.user.CalibrationGuard
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.navigation.Routes
import com.oblafen.ring.ui.theme.BGMain
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.TextPrimary
import com.oblafen.ring.ui.theme.TextTertiary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Log tag shared by every AppLogger call in this file.
 */
private const val TAG = "BloodPressureMeasure"
/**
 * Upper bound on one measuring session; the timeout effect waits this long after isMeasuring turns
 * true before it forces a stop and marks the session failed.
 */
private const val MEASURE_TIMEOUT_MS = 60_000L

/**
 * 血压实时测量页（测量超时 60s）。
 *
 * @param navController 用于页面跳转
 */
@Composable
fun BloodPressureMeasurementScreen(
    navController: NavHostController,
) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not a RingApp; remember
    // keeps the same reference across recompositions.
    val app = remember { context.applicationContext as RingApp }
    val scope = rememberCoroutineScope()
    val colors = LocalRingColors.current
    // Remembered so every recomposition talks to the same controller instance that the state flow
    // below is collected from.
    val controller = remember { app.bleClient.measurementController }
    val calibrationGuard = remember { CalibrationGuard(context.applicationContext) }
    // Starts as null until the repository emits, so a tap on start before then passes null and the
    // userId falls back to 0L in the calibration checks.
    val user by app.userRepository.currentUser.collectAsState(initial = null)
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // changes arriving in the background are seen as the latest value on return.
    val measurementState by controller.state.collectAsStateWithLifecycle()
    val connectionState by app.bleClient.connectionState.collectAsStateWithLifecycle()
    val isConnected = connectionState is BleConnectionState.Connected
    // Identifies the connected device for the calibration checks: deviceId when it is not blank,
    // otherwise the MAC (or an empty string if the MAC is null); null whenever the connection is
    // not Connected.
    val connectedDeviceId = (connectionState as? BleConnectionState.Connected)?.device?.let { device ->
        device.deviceId.ifBlank { device.mac.orEmpty() }
    }

    // Zero is the "no value" marker: the display shows "--" for any value at or below 0, and every
    // reset path writes 0 here.
    var systolicValue by remember { mutableIntStateOf(0) }
    var diastolicValue by remember { mutableIntStateOf(0) }
    // hasResult and measureFailed together pick the bottom button and colours; the code paths that
    // set one of them true set the other false, so at most one is true at a time.
    var hasResult by remember { mutableStateOf(false) }
    var measureFailed by remember { mutableStateOf(false) }

    // A Measuring state for another measurement type does not count, so this screen ignores
    // sessions started for other types.
    val isMeasuring = measurementState is MeasurementState.Measuring &&
        (measurementState as MeasurementState.Measuring).type == MeasurementType.BLOOD_PRESSURE
    // True in two cases: a live blood-pressure session whose wearContact asks for attention, or a
    // finished blood-pressure failure whose reason is NOT_WORN. It has top priority in every
    // colour and status choice below.
    val isNotWornFailure = (isMeasuring && (measurementState as MeasurementState.Measuring).wearContact?.requiresAttention == true) ||
        (measurementState is MeasurementState.Failed &&
            (measurementState as MeasurementState.Failed).type == MeasurementType.BLOOD_PRESSURE &&
            (measurementState as MeasurementState.Failed).reason == MeasurementFailureReason.NOT_WORN)
    // Runs on every recomposition, so the log shows each flag combination the UI actually
    // rendered.
    AppLogger.d(
        TAG,
        "Recompose: isMeasuring=$isMeasuring, hasResult=$hasResult, measureFailed=$measureFailed, state=$measurementState",
    )

    // Keyed on isMeasuring: when the session ends before the delay finishes, the key change
    // cancels this coroutine inside delay, so the timeout branch only runs for a session still
    // live after 60s.
    LaunchedEffect(isMeasuring) {
        if (!isMeasuring) return@LaunchedEffect
        AppLogger.d(TAG, "Start timeout timer (${MEASURE_TIMEOUT_MS}ms)")
        delay(MEASURE_TIMEOUT_MS)
        // isMeasuring here is the captured key value, true at this point, while hasResult is read
        // through its state delegate and reflects any result already received.
        if (isMeasuring && !hasResult) {
            AppLogger.w(TAG, "Timeout! Stopping measurement...")
            // A failing stop is only logged; the UI still moves to the failed state below so the
            // user is not left on a spinner.
            try {
                controller.stop(MeasurementType.BLOOD_PRESSURE)
            } catch (e: Exception) {
                AppLogger.e(TAG, "stop on timeout failed", e)
            }
            systolicValue = 0
            diastolicValue = 0
            measureFailed = true
            hasResult = false
        }
    }

    // Keyed on the state object, so the block runs again for each distinct state the controller
    // emits, including successive Measuring states carrying new candidate values.
    LaunchedEffect(measurementState) {
        AppLogger.d(TAG, "State changed: $measurementState")
        when (val state = measurementState) {
            is MeasurementState.BloodPressureResult -> {
                AppLogger.d(
                    TAG,
                    "Got BloodPressureResult: systolic=${state.record.systolic}, " +
                        "diastolic=${state.record.diastolic}",
                )
                systolicValue = state.record.systolic
                diastolicValue = state.record.diastolic
                hasResult = true
                measureFailed = false
            }
            is MeasurementState.Failed -> {
                AppLogger.w(TAG, "Measurement Failed: type=${state.type}, error=${state.error}")
                if (state.type == MeasurementType.BLOOD_PRESSURE) {
                    systolicValue = 0
                    diastolicValue = 0
                    measureFailed = true
                    hasResult = false
                }
            }
            is MeasurementState.Measuring -> {
                AppLogger.d(TAG, "Measurement in progress: type=${state.type}")
                // Entering or continuing a blood-pressure session clears measureFailed but leaves
                // the current values in place until a BloodPressure candidate arrives; any other
                // candidate type is ignored.
                if (state.type == MeasurementType.BLOOD_PRESSURE) {
                    measureFailed = false
                    val candidate = state.candidate as? MeasurementCandidate.BloodPressure
                    if (candidate != null) {
                        systolicValue = candidate.record.systolic
                        diastolicValue = candidate.record.diastolic
                    }
                }
            }
            is MeasurementState.Idle -> AppLogger.d(TAG, "Measurement state: Idle")
            else -> AppLogger.d(TAG, "Measurement state: ${state::class.java.simpleName}")
        }
    }

    // stringResource is composable, so the toast texts are resolved here during composition for
    // use inside the click handlers, which are not composable.
    val pleaseConnectDevice = stringResource(R.string.measure_please_connect_device)
    val completeBpCalibration = stringResource(R.string.health_toast_complete_bp_calibration)
    val bpCalibrationNotSynced = stringResource(R.string.bp_measure_calibration_not_synced)

    // Guards run in order and each returns early: no connection shows a toast; missing calibration
    // shows a toast and navigates to HealthSettings; calibration saved but not yet synced to the
    // device only shows a toast.
    fun startMeasurement() {
        if (!isConnected) {
            AppLogger.w(TAG, "Start measurement but device not connected")
            Toast.makeText(context, pleaseConnectDevice, Toast.LENGTH_SHORT).show()
            return
        }
        val currentUser = user
        // Both calibration checks use the same user id and connectedDeviceId, so calibration is
        // looked up per user and device pair.
        if (!calibrationGuard.hasBloodPressureCalibration(currentUser?.userId ?: 0L, connectedDeviceId)) {
            AppLogger.w(TAG, "blood pressure measurement blocked: calibration incomplete")
            Toast.makeText(context, completeBpCalibration, Toast.LENGTH_SHORT).show()
            navController.navigate(Routes.HealthSettings.route)
            return
        }
        if (calibrationGuard.isBloodPressureCalibrationPending(currentUser?.userId ?: 0L, connectedDeviceId)) {
            AppLogger.w(TAG, "blood pressure measurement blocked: calibration pending device sync")
            Toast.makeText(context, bpCalibrationNotSynced, Toast.LENGTH_SHORT).show()
            return
        }
        // 重置上一轮结果，避免再次开始时仍显示旧数值且 hasResult=true
        systolicValue = 0
        // Cleared before launching so the screen does not show old numbers while waiting for the
        // first Measuring state.
        diastolicValue = 0
        hasResult = false
        measureFailed = false
        // controller.start runs off the main thread; the coroutine belongs to the composition
        // scope and is cancelled when the screen leaves composition.
        scope.launch(Dispatchers.IO) {
            try {
                // Only a Result.Failure marks the session failed here; success leaves the flags
                // alone and the state collector above takes over when Measuring is emitted.
                if (controller.start(MeasurementType.BLOOD_PRESSURE) is Result.Failure) measureFailed = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.e(TAG, "start measurement failed", e)
                measureFailed = true
            }
        }
    }

    // Launches controller.stop on the IO dispatcher and returns the Job; the callers in this file
    // do not use it. Flags are not reset here: the next state the controller emits updates them.
    fun stopMeasurement(): Job {
        return scope.launch(Dispatchers.IO) {
            try {
                controller.stop(MeasurementType.BLOOD_PRESSURE)
            } catch (e: Exception) {
                AppLogger.e(TAG, "stop measurement failed", e)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BGMain),
    ) {
        // Back navigation stops a live session first, then pops the page; with no session it just
        // pops.
        RingTopBar(
            title = stringResource(R.string.bp_measure_title),
            onBack = {
                if (isMeasuring) stopMeasurement()
                navController.popBackStack()
            },
            tint = colors.accent,
        )

        // ── 中央区域：图标 + 波形 + 结果 ──
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // 血压图标
            BloodPressureIcon(
                isMeasuring = isMeasuring,
                hasResult = hasResult,
                measureFailed = measureFailed,
            )

            Spacer(modifier = Modifier.height(32.dp))

            // 压力波形动画
            BloodPressureWaveform(
                isMeasuring = isMeasuring,
                hasResult = hasResult,
                measureFailed = measureFailed,
            )

            Spacer(modifier = Modifier.height(32.dp))

            // 结果区域
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // 血压数值卡片
                Row(
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // 收缩压
                    Text(
                        text = if (measureFailed || systolicValue <= 0) "--" else systolicValue.toString(),
                        color = when {
                            // Priority for both pressure numbers: not-worn warning, then finished
                            // result, then failure, then in-progress accent. A not-worn Failed
                            // state is also measureFailed, so it gets the warning colour either
                            // way.
                            isNotWornFailure -> colors.warning
                            hasResult -> colors.success
                            measureFailed -> colors.warning
                            isMeasuring -> colors.accent
                            else -> TextPrimary
                        },
                        fontSize = 56.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 56.sp,
                    )

                    // 斜杠分隔
                    Text(
                        text = "/",
                        color = TextTertiary,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = 4.dp),
                    )

                    // 舒张压
                    Text(
                        text = if (measureFailed || diastolicValue <= 0) "--" else diastolicValue.toString(),
                        color = when {
                            isNotWornFailure -> colors.warning
                            hasResult -> colors.success
                            measureFailed -> colors.warning
                            isMeasuring -> colors.accent
                            else -> TextPrimary
                        },
                        fontSize = 56.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 56.sp,
                    )

                    // mmHg 单位标签
                    Spacer(modifier = Modifier.width(4.dp))
                    // The unit label is a fixed literal, not a string resource.
                    Text(
                        text = "mmHg",
                        color = TextTertiary,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(bottom = 12.dp),
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                // 状态文本（带闪烁效果）
                StatusBlinkText(
                    text = when {
                        // The status order differs from the numbers: isMeasuring is checked before
                        // hasResult, so a live session shows measuring text even if an older
                        // result flag were still set.
                        isNotWornFailure -> stringResource(R.string.measure_status_not_worn)
                        // Shows the with-value text only once both candidate values are above
                        // zero. Only systolicValue is passed as the format argument to
                        // bp_measure_with_value.
                        isMeasuring -> if (systolicValue > 0 && diastolicValue > 0) {
                            stringResource(
                                R.string.measure_status_measuring_with_value,
                                stringResource(R.string.bp_measure_with_value, systolicValue),
                            )
                        } else {
                            stringResource(R.string.measure_status_measuring)
                        }
                        hasResult -> stringResource(R.string.measure_status_complete)
                        measureFailed -> stringResource(R.string.measure_status_failed)
                        else -> stringResource(R.string.measure_status_idle)
                    },
                    color = when {
                        isNotWornFailure -> colors.warning
                        // Blinking stops during a not-worn warning so the warning text stays
                        // steady; it only blinks during a normal measuring session.
                        isMeasuring -> colors.accent
                        hasResult -> colors.success
                        measureFailed -> colors.warning
                        else -> TextTertiary
                    },
                    isBlinking = isMeasuring && !isNotWornFailure,
                )
            }
        }

        // ── 底部操作按钮 ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp)
                .padding(bottom = 32.dp),
        ) {
            // Three button states: measuring shows stop, neither result nor failure shows start,
            // and a result or failure shows a reset button.
            if (isMeasuring) {
                // 测量中：显示"停止"按钮
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .background(
                            color = colors.dividerThick,
                            shape = RoundedCornerShape(26.dp),
                        )
                        .clickable {
                            // Stopping does not change local flags directly; the button switches
                            // once the controller leaves the Measuring state.
                            stopMeasurement()
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.measure_action_stop),
                        color = TextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.5.sp,
                    )
                }
            } else if (!hasResult && !measureFailed) {
                // 初始状态：显示"开始测量"按钮（渐变）
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .background(
                            brush = Brush.horizontalGradient(
                                colors = listOf(colors.accent, colors.accentMid),
                            ),
                            shape = RoundedCornerShape(26.dp),
                        )
                        .clickable {
                            // Every precondition and reset happens inside startMeasurement, so
                            // this handler stays a single call.
                            startMeasurement()
                        },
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
            } else {
                // 完成/失败状态：显示"重新测量"按钮
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .background(
                            brush = Brush.horizontalGradient(
                                colors = if (hasResult) {
                                    // Green gradient after a result, warning gradient after a
                                    // failure, matching the number colours above.
                                    listOf(colors.success, colors.successGradientEnd)
                                } else {
                                    listOf(colors.warning, colors.warningGradientEnd)
                                },
                            ),
                            shape = RoundedCornerShape(26.dp),
                        )
                        .clickable {
                            // 重置结果，允许重新测量
                            hasResult = false
                            // Only local flags and values are cleared, which returns the screen to
                            // the start-button branch; no controller call is made here.
                            measureFailed = false
                            systolicValue = 0
                            diastolicValue = 0
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The label comes from measurementActionLabelRes applied to
                    // measurementActionState for the current three flags.
                    Text(
                        text = stringResource(
                            measurementActionLabelRes(measurementActionState(isMeasuring, hasResult, measureFailed)),
                        ),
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
 * 血压图标，按测量状态着色；测量中时驱动呼吸缩放动画。
 */
@Composable
private fun BloodPressureIcon(
    isMeasuring: Boolean,
    hasResult: Boolean,
    measureFailed: Boolean,
) {
    // Colour follows result, then failure, then accent; the not-worn case gets no special colour
    // here.
    val colors = LocalRingColors.current
    // 图标整体呼吸缩放动画
    val iconScale = remember { Animatable(1f) }

    // Keyed on isMeasuring; animateTo with an infinite spec suspends until the key changes and
    // cancels it, then the else branch eases the value back to 1f over 300ms.
    LaunchedEffect(isMeasuring) {
        if (isMeasuring) {
            // With RepeatMode.Reverse the value swings 1f to 1.15f and back, 600ms each way, so
            // one full cycle takes 1.2s.
            iconScale.animateTo(
                targetValue = 1.15f,
                animationSpec = infiniteRepeatable(
                    animation = tween(600, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
            )
        } else {
            iconScale.animateTo(1f, animationSpec = tween(300))
        }
    }

    // Unlike the numbers, this ignores isNotWornFailure and isMeasuring: it uses the success
    // colour after a result, warning after a failure, and accent otherwise.
    val iconColor = when {
        hasResult -> colors.success
        measureFailed -> colors.warning
        else -> colors.accent
    }

    // The 120dp box centres an 80dp image, leaving 20dp of room on each side.
    Box(
        modifier = Modifier
            .size(120.dp),
        contentAlignment = Alignment.Center,
    ) {
        // 按状态着色的血压图标，点击处于禁用状态
        Image(
            painter = painterResource(id = R.drawable.ic_blood_pressure_big),
            contentDescription = stringResource(R.string.bp_measure_icon_desc),
            modifier = Modifier.size(80.dp).clickable(enabled = false) {},
            colorFilter = ColorFilter.tint(iconColor),
        )
    }
}

/**
 * 血压压力波形动画（Canvas 绘制）。
 *
 * 绘制若干个"尖峰 + 回落"的脉压波，并叠加水平参考线增强"压力表"感觉。
 *
 * 测量中时以虚线流动的方式呈现连续压力采集的动态感；
 * 初始状态只绘制一条平线。
 */
@Composable
private fun BloodPressureWaveform(
    isMeasuring: Boolean,
    hasResult: Boolean,
    measureFailed: Boolean,
) {
    // Colour and alpha are computed outside the Canvas lambda, and the lambda reads
    // phaseOffset.value, so each animation frame redraws the waveform.
    val colors = LocalRingColors.current
    // 虚线流动相位，测量中在 0~1 间循环
    val phaseOffset = remember { Animatable(0f) }

    // Each new session snaps the phase back to 0 before starting the loop, so the dash always
    // begins at the same position; ending the session snaps it to 0 again.
    LaunchedEffect(isMeasuring) {
        if (isMeasuring) {
            phaseOffset.snapTo(0f)
            // RepeatMode.Restart with LinearEasing moves the phase steadily from 0 to 1 every
            // 1200ms and jumps back; the jump is invisible because the dash pattern repeats
            // exactly once per phase unit (see the dash effect below).
            phaseOffset.animateTo(
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(1200, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart,
                ),
            )
        } else {
            phaseOffset.snapTo(0f)
        }
    }

    // Same colour rule as the icon: success after a result, warning after a failure, accent
    // otherwise.
    val waveColor = when {
        hasResult -> colors.success
        measureFailed -> colors.warning
        else -> colors.accent
    }

    // Opacity by state: a live session draws at full strength, then a result at 0.6, a failure at
    // 0.5 and idle at 0.4.
    val waveAlpha = when {
        isMeasuring -> 1f
        hasResult -> 0.6f
        measureFailed -> 0.5f
        else -> 0.4f
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(80.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(
            modifier = Modifier.fillMaxSize(),
        ) {
            // Reference lines sit a quarter of the height from the centre: with h = 80px, centerY
            // = 40, topRefY = 20 and bottomRefY = 60.
            val centerY = size.height / 2
            val w = size.width
            val h = size.height

            // ── 1. 绘制底层分隔线（压力表感） ──
            // 中线 + 上下两条参考线
            drawLine(
                color = colors.dividerFaint,
                start = Offset(0f, centerY),
                end = Offset(w, centerY),
                strokeWidth = 1f,
            )
            // 上参考线（模拟 systolic 压力位置）
            val topRefY = centerY - h * 0.25f
            // Upper guide line, drawn with the fainter dividerGhost colour than the centre line.
            drawLine(
                color = colors.dividerGhost,
                start = Offset(0f, topRefY),
                end = Offset(w, topRefY),
                strokeWidth = 1f,
            )
            // 下参考线（模拟 diastolic 基线位置）
            val bottomRefY = centerY + h * 0.25f
            // Lower guide line, mirroring the upper one around the centre.
            drawLine(
                color = colors.dividerGhost,
                start = Offset(0f, bottomRefY),
                end = Offset(w, bottomRefY),
                strokeWidth = 1f,
            )

            // The dp value is converted per draw, so the stroke keeps the same physical width on
            // any screen density.
            val strokeW = 2.5.dp.toPx()
            val strokeStyle = Stroke(width = strokeW, cap = StrokeCap.Round)

            // Any state other than idle draws the full pulse path; only the idle state falls
            // through to the flat line.
            if (isMeasuring || hasResult || measureFailed) {
                // ── 2. 绘制压力波形（心电图式脉压波） ──
                val path = Path()
                // Points are rebuilt on every draw from the current canvas size, so the shape
                // scales with the layout width and height.
                val pulsePoints = generatePulsePoints(w, h)

                // 构建波形路径
                path.moveTo(pulsePoints[0].x, pulsePoints[0].y)
                // Straight segments join the points in order, giving the sharp spike shape rather
                // than a smoothed curve.
                for (i in 1 until pulsePoints.size) {
                    path.lineTo(pulsePoints[i].x, pulsePoints[i].y)
                }

                if (isMeasuring) {
                    // 测量中：用虚线流光效果表示压力持续采集
                    val dashLength = w * 1.2f
                    // The intervals sum to dashLength, so one pattern period equals dashLength:
                    // with w = 400px, dashLength = 480, drawing 144px on and 336px off. The phase
                    // runs from 0 to -480 per loop, moving the visible stroke along the path by
                    // one full period.
                    val pe = PathEffect.dashPathEffect(
                        intervals = floatArrayOf(dashLength * 0.3f, dashLength * 0.7f),
                        phase = -(phaseOffset.value * dashLength),
                    )
                    // The stroke is built here with the dash effect attached; the plain
                    // strokeStyle above is kept for the solid branch.
                    drawPath(
                        path = path,
                        color = waveColor.copy(alpha = waveAlpha),
                        style = Stroke(
                            width = strokeW,
                            cap = StrokeCap.Round,
                            pathEffect = pe,
                        ),
                    )
                } else {
                    // 完成/失败状态：实线波形
                    drawPath(
                        path = path,
                        color = waveColor.copy(alpha = waveAlpha),
                        style = strokeStyle,
                    )
                }
            } else {
                // 初始状态：平线（待机状态）
                drawLine(
                    color = waveColor.copy(alpha = waveAlpha),
                    start = Offset(0f, centerY),
                    end = Offset(w, centerY),
                    strokeWidth = 2.5.dp.toPx(),
                )
            }
        }
    }
}

/**
 * 生成血压压力波（类似心电图 QRS 波形但更简化）的Offset列表。
 *
 * 波形特征：
 * - 基线 → 快速上升到 systolic 峰 → 急降穿过基线 → 回到基线
 * - 画布宽度分为 4 段，每段一个波
 *
 * @param width 画布宽度
 * @param height 画布高度
 */
private fun generatePulsePoints(width: Float, height: Float): List<Offset> {
    // Points are in canvas coordinates where y grows downward, so baseline minus amplitude is a
    // peak above the centre line and baseline plus amplitude is a dip below it.
    val baseline = height / 2f
    // Peaks are scaled fractions of this; with height = 80px the amplitude is 28px, so the tallest
    // peak (wave 2) reaches y = 12 and its dip reaches y = 40 + 22.4 = 62.4.
    val peakAmplitude = height * 0.35f                // systolic 峰值高度

    // 每个波周期的长度（占画布宽度的一部分）
    val cycleLen = width / 4f

    // Returns 21 points: a start point, five per wave for waves 1 to 3, four for wave 4, and an
    // end point. With width = 400px, cycleLen = 100 and wave 2's peak sits at x = 115; wave 4
    // returns to baseline at x = 325 and stays flat up to x = 400. Peak heights vary (0.8, 1.0,
    // 0.9 and 0.85 of the amplitude) so the waves do not look identical.
    return listOf(
        // 起始点
        Offset(0f, baseline),
        // ── 第 1 波 ──
        Offset(cycleLen * 0.1f, baseline),                                             // 基线保持
        Offset(cycleLen * 0.15f, baseline - peakAmplitude * 0.8f),                     // 急上升至 systolic 峰
        Offset(cycleLen * 0.2f, baseline + peakAmplitude * 0.7f),                      // 急下降穿过基线
        Offset(cycleLen * 0.25f, baseline),                                            // 回到基线
        Offset(cycleLen * 0.35f, baseline),
        // ── 第 2 波 ──
        Offset(cycleLen * 1.0f + cycleLen * 0.1f, baseline),
        Offset(cycleLen * 1.0f + cycleLen * 0.15f, baseline - peakAmplitude),
        Offset(cycleLen * 1.0f + cycleLen * 0.2f, baseline + peakAmplitude * 0.8f),
        Offset(cycleLen * 1.0f + cycleLen * 0.25f, baseline),
        Offset(cycleLen * 1.0f + cycleLen * 0.35f, baseline),
        // ── 第 3 波 ──
        Offset(cycleLen * 2.0f + cycleLen * 0.1f, baseline),
        Offset(cycleLen * 2.0f + cycleLen * 0.15f, baseline - peakAmplitude * 0.9f),
        Offset(cycleLen * 2.0f + cycleLen * 0.2f, baseline + peakAmplitude * 0.75f),
        Offset(cycleLen * 2.0f + cycleLen * 0.25f, baseline),
        Offset(cycleLen * 2.0f + cycleLen * 0.35f, baseline),
        // ── 第 4 波 ──
        Offset(cycleLen * 3.0f + cycleLen * 0.1f, baseline),
        Offset(cycleLen * 3.0f + cycleLen * 0.15f, baseline - peakAmplitude * 0.85f),
        Offset(cycleLen * 3.0f + cycleLen * 0.2f, baseline + peakAmplitude * 0.7f),
        Offset(cycleLen * 3.0f + cycleLen * 0.25f, baseline),
        // 结束点
        Offset(width, baseline),
    )
}

/**
 * 闪烁状态文本。
 *
 * @param text 显示的文本
 * @param color 文本颜色
 * @param isBlinking 是否闪烁
 */
@Composable
private fun StatusBlinkText(
    text: String,
    color: Color,
    isBlinking: Boolean,
) {
    // Remembered across recompositions so text or colour changes do not restart the blink phase.
    val alphaAnim = remember { Animatable(1f) }

    // Keyed on isBlinking: turning it off cancels the endless loop, and the else branch then
    // restores full opacity at once.
    LaunchedEffect(isBlinking) {
        if (isBlinking) {
            // The loop never ends by itself; each pass fades to 0.5 alpha over 500ms and back to 1
            // over 500ms, giving a one-second pulse until the effect is cancelled.
            while (true) {
                alphaAnim.animateTo(0.5f, animationSpec = tween(500))
                alphaAnim.animateTo(1f, animationSpec = tween(500))
            }
        } else {
            alphaAnim.snapTo(1f)
        }
    }

    // Alpha is applied by copying the colour, so the caller's colour choice is kept and only its
    // opacity animates.
    Text(
        text = text,
        color = color.copy(alpha = alphaAnim.value),
        fontSize = 14.sp,
        letterSpacing = 1.sp,
        lineHeight = 20.sp,
    )
}
