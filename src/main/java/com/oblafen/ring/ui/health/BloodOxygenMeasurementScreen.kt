/*
 * Runs a blood-oxygen measurement on the connected ring and shows the SpO2 value, a status line,
 * an animated water ball and one action button. The screen reads the shared controller's state
 * flow and derives isMeasuring and notWorn from it. An effect keyed on that state copies results,
 * failures and live candidate values into three local states: spo2, hasResult and measureFailed. A
 * second effect keyed on isMeasuring stops the measurement and marks it failed if no result
 * arrives in time. StatusBlinkText and WaterBall only draw from those flags and hold their own
 * animation state.
 */
package com.oblafen.ring.ui.health

import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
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
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.theme.BGMain
import com.oblafen.ring.ui.theme.Gold
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.SuccessGreen
import com.oblafen.ring.ui.theme.TextPrimary
import com.oblafen.ring.ui.theme.TextTertiary
import com.oblafen.ring.ui.theme.WarningRed
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.sin

/**
 * Log tag shared by every log call on this screen.
 */
private const val TAG = "BloodOxygenMeasure"
/**
 * 60,000 ms, counted from the moment isMeasuring turns true, not from the button press.
 */
private const val MEASURE_TIMEOUT_MS = 60_000L

/**
 * 测量血氧页面
 * SpO2 0-100%，正常值 ≥95%
 *
 * 使用共享 BLE 测量状态；测量 60 秒仍无结果时超时停止。
 */
@Composable
fun BloodOxygenMeasurementScreen(navController: NavHostController) {
    val ctx = LocalContext.current
    // The cast throws ClassCastException unless the application object is a RingApp.
    val app = remember { ctx.applicationContext as RingApp }
    val scope = rememberCoroutineScope()

    // Remembered so every recomposition talks to the same controller instance.
    val measurementController = remember { app.bleClient.measurementController }
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so state
    // changes in the background are seen only on return.
    val measurementState by measurementController.state.collectAsStateWithLifecycle()
    val connectionState by app.bleClient.connectionState.collectAsStateWithLifecycle()
    val isConnected = connectionState is BleConnectionState.Connected
    // These three states use remember rather than rememberSaveable, so a configuration change
    // resets them to 0/false.
    var spo2 by remember { mutableIntStateOf(0) }
    var hasResult by remember { mutableStateOf(false) }
    var measureFailed by remember { mutableStateOf(false) }

    // 依据共享 BLE 测量状态驱动 UI
    val isMeasuring = (measurementState is MeasurementState.Measuring) && (measurementState as MeasurementState.Measuring).type == MeasurementType.BLOOD_OXYGEN
    // True when a blood-oxygen measurement reports that wear contact needs attention, or when a
    // blood-oxygen failure has reason NOT_WORN. A Measuring or Failed state of another type never
    // sets it.
    val notWorn = (isMeasuring && ((measurementState as? MeasurementState.Measuring)?.wearContact?.requiresAttention == true))
        || ((measurementState as? MeasurementState.Failed)?.let { it.type == MeasurementType.BLOOD_OXYGEN && it.reason == MeasurementFailureReason.NOT_WORN } ?: false)

    // Logs on every recomposition, so it fires often while animations run.
    AppLogger.d(TAG, "Recompose: isMeasuring=$isMeasuring, hasResult=$hasResult, measureFailed=$measureFailed, state=$measurementState")

    // 60 秒测量超时：到达后停止测量并标记失败
    LaunchedEffect(isMeasuring) {
        // Changing the key cancels the running effect, so the delay only completes after 60 s of
        // continuous measuring. A stop before that cancels the timer silently.
        if (isMeasuring) {
            AppLogger.d(TAG, "Start timeout timer (${MEASURE_TIMEOUT_MS}ms)")
            delay(MEASURE_TIMEOUT_MS)
            // isMeasuring is the value captured at launch, which is true here. hasResult is read
            // from state at this moment, so a result that arrived in time prevents the timeout.
            if (isMeasuring && !hasResult) {
                AppLogger.w(TAG, "Timeout! Stopping measurement...")
                try {
                    // Stop errors are logged and swallowed so the screen still moves into the
                    // failed state below.
                    measurementController.stop(MeasurementType.BLOOD_OXYGEN)
                } catch (e: Exception) {
                    AppLogger.e(TAG, "stop on timeout failed", e)
                }
                // Clearing spo2 and setting measureFailed makes the screen show "--", red colors
                // and the retry button.
                spo2 = 0
                measureFailed = true
                hasResult = false
            }
        }
    }

    // 监听共享测量状态变化：接收结果、失败或状态重置
    LaunchedEffect(measurementState) {
        AppLogger.d(TAG, "State changed: $measurementState")
        // This effect reruns on each new state value. Idle and unknown states change nothing, so a
        // result stays on screen after the controller goes back to Idle.
        when (val current = measurementState) {
            is MeasurementState.BloodOxygenResult -> {
                AppLogger.d(TAG, "Got BloodOxygenResult: spo2=${current.record.spo2}")
                // BloodOxygenResult is not filtered by type, because the state class itself
                // carries a blood-oxygen record.
                spo2 = current.record.spo2
                hasResult = true
                measureFailed = false
            }
            is MeasurementState.Failed -> {
                AppLogger.w(TAG, "Measurement Failed: type=${current.type}, error=${current.error}")
                // A failure of another measurement type leaves this screen's state untouched.
                if (current.type == MeasurementType.BLOOD_OXYGEN) {
                    spo2 = 0
                    measureFailed = true
                    hasResult = false
                }
            }
            is MeasurementState.Measuring -> {
                AppLogger.d(TAG, "Measurement in progress: type=${current.type}")
                if (current.type == MeasurementType.BLOOD_OXYGEN) {
                    measureFailed = false
                    val c = current.candidate
                    // Live candidate values update spo2 during the measurement, so the big number
                    // changes before the final result.
                    if (c is MeasurementCandidate.BloodOxygen) {
                        spo2 = c.record.spo2
                    }
                }
            }
            MeasurementState.Idle -> { AppLogger.d(TAG, "Measurement state: Idle") }
            else -> AppLogger.d(TAG, "Measurement state: ${current::class.java.simpleName}")
        }
    }

    // Branch order sets priority: notWorn wins over everything. Here hasResult comes before
    // isMeasuring, while statusTextColor below puts isMeasuring first. So a Measuring state with a
    // stale result shows a green number under a gold status.
    val mainColor = when {
        notWorn -> WarningRed
        hasResult -> SuccessGreen
        measureFailed -> WarningRed
        isMeasuring -> Gold
        else -> TextPrimary
    }

    // Built on every recomposition so the measuring-with-value status can embed it. For spo2 = 97
    // it formats 97.
    val bloodOxygenMeasuringFormat = stringResource(R.string.bo_measure_with_value, spo2)

    // Example: measuring with spo2 = 0 gives the plain measuring text; spo2 = 97 gives the
    // with-value text. notWorn overrides both.
    val statusText = when {
        notWorn -> stringResource(R.string.measure_status_not_worn)
        isMeasuring -> {
            if (spo2 > 0) stringResource(R.string.measure_status_measuring_with_value, bloodOxygenMeasuringFormat)
            else stringResource(R.string.measure_status_measuring)
        }
        // A result of 95 counts as normal; 94 falls to the plain completion text.
        hasResult -> if (spo2 >= 95) {
             stringResource(R.string.measure_status_complete_normal)
        } else {
            stringResource(R.string.measure_status_complete)
        }
        measureFailed -> stringResource(R.string.measure_status_failed)
        else -> stringResource(R.string.measure_status_idle)
    }

    val statusTextColor = when {
        notWorn -> WarningRed
        isMeasuring -> Gold
        hasResult -> SuccessGreen
        measureFailed -> WarningRed
        else -> TextTertiary
    }

    // Resolved during composition because the click lambda that shows the Toast cannot call
    // stringResource.
    val pleaseConnectDevice = stringResource(R.string.measure_please_connect_device)

    // Local state is reset before the request so an old value or failure is not shown while start
    // is in flight. The real Measuring state then arrives through the state flow.
    val requestStartMeasurement = {
        if (isConnected) {
            spo2 = 0
            hasResult = false
            measureFailed = false
            scope.launch(Dispatchers.IO) {
                try {
                    // A Failure result only sets measureFailed; no error text is kept.
                    if (measurementController.start(MeasurementType.BLOOD_OXYGEN) is Result.Failure) measureFailed = true
                } catch (e: CancellationException) {
                    // Rethrown so cancelling the scope, for example by leaving the screen, is not
                    // recorded as a measurement failure.
                    throw e
                } catch (e: Exception) {
                    AppLogger.e(TAG, "start measurement failed", e)
                    measureFailed = true
                }
            }
        } else {
            AppLogger.w(TAG, "Start measurement but device not connected")
            Toast.makeText(ctx, pleaseConnectDevice, Toast.LENGTH_SHORT).show()
        }
    }

    // Errors are only logged; the UI waits for the controller's state flow to leave Measuring.
    val stopMeasurement = {
        scope.launch(Dispatchers.IO) {
            try {
                measurementController.stop(MeasurementType.BLOOD_OXYGEN)
            } catch (e: Exception) {
                AppLogger.e(TAG, "stop measurement failed", e)
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(BGMain)) {
        // Back requests a stop for an active measurement before popping. The stop runs in this
        // screen's scope.
        RingTopBar(
            title = stringResource(R.string.bo_measure_title),
            onBack = { if (isMeasuring) stopMeasurement(); navController.popBackStack() },
            tint = Gold,
        )

        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            WaterBall(isMeasuring, hasResult, measureFailed)
            Spacer(modifier = Modifier.height(32.dp))

            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Row(verticalAlignment = Alignment.Bottom) {
                    // A failure always shows "--", even if a candidate value was seen earlier;
                    // spo2 of 0 also means no value.
                    val displayText = if (measureFailed) "--"
                        else if (spo2 > 0) "$spo2"
                        else "--"
                    Text(
                        text = displayText,
                        color = mainColor,
                        fontSize = 56.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 56.sp
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = "%",
                        color = TextTertiary,
                        fontSize = 24.sp,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                // Blinking runs only while measuring with good wear contact, so a not-worn warning
                // stays steady.
                StatusBlinkText(statusText, statusTextColor, isMeasuring && !notWorn)
            }
        }

        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp).padding(bottom = 32.dp)) {
            // Measuring shows stop; a screen with no result and no failure shows start. Otherwise
            // a retry button only clears the local flags, which brings back the start button; it
            // does not start a measurement itself.
            if (isMeasuring) {
                // 测量中：停止测量
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .background(LocalRingColors.current.dividerThick, RoundedCornerShape(26.dp))
                        .clickable { stopMeasurement() },
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = stringResource(R.string.measure_action_stop), color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp)
                }
            } else if (!hasResult && !measureFailed) {
                // 从未测量：开始测量
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .background(Brush.horizontalGradient(listOf(LocalRingColors.current.accent, LocalRingColors.current.accentMid)), RoundedCornerShape(26.dp))
                        .clickable { requestStartMeasurement() },
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = stringResource(R.string.measure_action_start), color = LocalRingColors.current.bgMain, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp)
                }
            } else {
                // 测量完成或失败：再测一次（重置状态）
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .background(Brush.horizontalGradient(if (hasResult) listOf(LocalRingColors.current.success, LocalRingColors.current.successGradientEnd) else listOf(LocalRingColors.current.warning, LocalRingColors.current.warningGradientEnd)), RoundedCornerShape(26.dp))
                        .clickable { hasResult = false; measureFailed = false; spo2 = 0 },
                    contentAlignment = Alignment.Center
                ) {
                    // The label comes from the same three flags; isMeasuring is always false in
                    // this branch.
                    Text(text = stringResource(measurementActionLabelRes(measurementActionState(isMeasuring, hasResult, measureFailed))), color = LocalRingColors.current.bgMain, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp)
                }
            }
        }
    }
}

/**
 * Draws the status text with an alpha that pulses between 1 and 0.5 while isBlinking is true. Each
 * change of isBlinking restarts the effect: it either snaps back to full opacity and ends, or
 * loops until cancelled. One full pulse takes 1000 ms, 500 ms down and 500 ms up.
 */
@Composable
private fun StatusBlinkText(
    text: String,
    color: Color,
    isBlinking: Boolean,
) {
    // Remembered so the current alpha survives recomposition and a restarted loop continues from
    // it.
    val alpha = remember { Animatable(1f) }
    LaunchedEffect(isBlinking) {
        if (!isBlinking) {
            alpha.snapTo(1f)
            return@LaunchedEffect
        }
        // The loop ends only through cancellation, when isBlinking changes or the text leaves
        // composition.
        while (true) {
            alpha.animateTo(0.5f, tween(durationMillis = 500))
            alpha.animateTo(1f, tween(durationMillis = 500))
        }
    }
    Text(
        text = text,
        color = color.copy(alpha = alpha.value),
        fontSize = 14.sp,
        lineHeight = 20.sp,
        letterSpacing = 1.sp,
    )
}

/**
 * Animates a circular water ball whose fill level and wave phase follow the three flags. Each flag
 * change cancels the previous animation effect and starts one for the new mode. Measuring raises
 * the level to 0.55 and then advances the phase forever; a result settles at 0.6, a failure drops
 * to 0.3, and idle snaps to 0.4 with slow waves. The Canvas reads both animatables, so every frame
 * of the effect redraws it.
 */
@Composable
private fun WaterBall(isMeasuring: Boolean, hasResult: Boolean, measureFailed: Boolean) {
    // 水球波动动画（sine 波 + 液面）
    val wavePhase = remember { Animatable(0f) }
    // Starts at the idle level 0.4, so the first idle snap changes nothing.
    val waterLevel = remember { Animatable(0.4f) }

    LaunchedEffect(isMeasuring, hasResult, measureFailed) {
        if (isMeasuring) {
            // 快速波动 + 水位缓慢上升
            waterLevel.animateTo(0.55f, tween(800, easing = FastOutSlowInEasing))
            while (true) {
                // Each pass adds 2 to the phase over 1600 ms. The phase grows without bound while
                // measuring and returns to 0 only on a result or failure.
                wavePhase.animateTo(wavePhase.value + 2f, tween(1600, easing = FastOutSlowInEasing))
            }
        } else if (hasResult) {
            // 稳定在结果水位
            wavePhase.animateTo(0f, tween(600))
            waterLevel.animateTo(0.6f, tween(800, easing = FastOutSlowInEasing))
        } else if (measureFailed) {
            // 失败状态，水位回落
            wavePhase.animateTo(0f, tween(600))
            waterLevel.animateTo(0.3f, tween(800, easing = FastOutSlowInEasing))
        } else {
            // 待机状态 — 慢波浪循环
            waterLevel.snapTo(0.4f)
            while (true) {
                // Idle adds 1 every 3000 ms, half the step of the measuring loop at almost twice
                // the duration, so the waves move slower.
                wavePhase.animateTo(wavePhase.value + 1f, tween(3000, easing = FastOutSlowInEasing))
            }
        }
    }

    val waterColor = LocalRingColors.current.info
    // Green on a result, warning color on a failure, otherwise the info color. It tints the ring,
    // the water and the waves.
    val resultColor = if (hasResult) LocalRingColors.current.success else if (measureFailed) LocalRingColors.current.warning else waterColor

    Box(
        modifier = Modifier.size(120.dp).clip(RingRadius.pill),
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val cx = size.width / 2f
            val cy = size.height / 2f
            // Half the smaller side; the circle fills the 120 dp box exactly.
            val radius = size.minDimension / 2f

            // 外圈背景
            drawCircle(
                color = resultColor.copy(alpha = 0.12f),
                radius = radius,
                center = Offset(cx, cy),
            )

            // 描边
            drawCircle(
                color = resultColor.copy(alpha = if (hasResult) 0.5f else 0.3f),
                radius = radius,
                center = Offset(cx, cy),
                style = Stroke(width = 2.dp.toPx()),
            )

            // 内部水球：裁剪到圆形区域
            val waterPath = Path()
            // The oval matches the circle, and Intersect clipping hides the parts of the paths
            // that extend past the ball.
            waterPath.addOval(Rect(cx - radius, cy - radius, cx + radius, cy + radius))
            clipPath(waterPath, ClipOp.Intersect) {
                val waterTopX = 0f
                // The level is the filled fraction counted from the bottom. Example: level 0.55 on
                // a 300 px canvas gives (1 - 0.55) * 300 = 135 px from the top.
                val waterTopY = (1f - waterLevel.value) * size.height

                // 水体
                drawRect(
                    color = resultColor.copy(alpha = if (hasResult) 0.85f else if (isMeasuring) 0.75f else 0.55f),
                    topLeft = Offset(waterTopX, waterTopY),
                    size = Size(size.width, size.height - waterTopY),
                )

                // 多层波浪线 — 模拟液面波动
                val wave1Path = Path().apply {
                    // Only the first vertex uses startY; the loop below measures from waterTopY,
                    // so the path starts 15 px lower and then jumps to the wave line.
                    val startY = waterTopY + 15f
                    // 左侧从屏幕外开始，确保铺满
                    moveTo(-10f, startY)
                    // x runs from -10 to width + 10 in 2 px steps, so the wave reaches past both
                    // edges. t is x divided by width and is slightly negative at the far left.
                    for (xPos in -10..size.width.toInt() + 10 step 2) {
                        val t = xPos.toFloat() / size.width
                        // With 0.3 × phase plus t, a 2-unit phase step shifts this term by 0.6 of
                        // a cycle. Amplitudes are ±22 px and ±14 px.
                        val offset1 = sin((wavePhase.value * 0.3f + t) * 3.14159f * 2f) * 22f
                        val offset2 = sin((t - wavePhase.value * 0.15f) * 3.14159f * 1.5f) * 14f
                        // The edge terms swell only near the sides. At t = 0 the left term reaches
                        // 0.15 × 320 = 48 px times a sine of the phase, which makes the liquid
                        // slosh at the rim.
                        val edgeB = if (t < 0.15f) (0.15f - t) * 320f * sin(wavePhase.value * 2f + 1f) else 0f
                        val edgeBR = if (t > 0.85f) (t - 0.85f) * 320f * sin(wavePhase.value * 2f) else 0f
                        lineTo(xPos.toFloat(), waterTopY + offset1 + offset2 + edgeB + edgeBR)
                    }
                    // Closing along the canvas bottom turns the wave line into a filled shape.
                    lineTo(size.width + 10f, size.height)
                    lineTo(-10f, size.height)
                    close()
                }
                drawPath(
                    path = wave1Path,
                    color = resultColor.copy(alpha = if (hasResult) 0.7f else 0.55f),
                )

                // 第二层波浪 — 慢一拍
                val wave2Path = Path().apply {
                    val startY = waterTopY + 28f
                    moveTo(-10f, startY)
                    for (xPos in -10..size.width.toInt() + 10 step 2) {
                        val t = xPos.toFloat() / size.width
                        // The second layer uses smaller amplitudes (±12 and ±8 px, edges up to 0.2
                        // × 120 = 24 px) and different phase rates, so it drifts out of step with
                        // the first.
                        val offset1 = sin((wavePhase.value * 0.2f + t) * 3.14159f * 2.5f) * 12f
                        val offset2 = sin((t - wavePhase.value * 0.25f) * 3.14159f * 1.8f) * 8f
                        val edgeB = if (t < 0.2f) (0.2f - t) * 120f * sin(wavePhase.value * 1.5f + 0.5f) else 0f
                        val edgeBR = if (t > 0.8f) (t - 0.8f) * 120f * sin(wavePhase.value * 1.5f + 2f) else 0f
                        lineTo(xPos.toFloat(), startY + offset1 + offset2 + edgeB + edgeBR)
                    }
                    lineTo(size.width + 10f, size.height)
                    lineTo(-10f, size.height)
                    close()
                }
                drawPath(
                    path = wave2Path,
                    color = resultColor.copy(alpha = if (hasResult) 0.5f else 0.35f),
                )

                // 高光层 — 波峰半透明
                if (isMeasuring) {
                    val highlightPath = Path().apply {
                        val hStartY = waterTopY + 8f
                        moveTo(-10f, hStartY)
                        for (xPos in -10..size.width.toInt() + 10 step 3) {
                            val t = xPos.toFloat() / size.width
                            // Four half-periods of the sine fit across the width, giving narrower
                            // crests than the body waves.
                            val offsetsPhase = sin((wavePhase.value * 0.35f + t) * 3.14159f * 4f)
                            // Mapping sin through ×0.5 + 0.5 keeps this edge lift between 0 and
                            // 0.12 × 240 = 28.8 px, always upward.
                            val edge = if (t < 0.12f) {
                                (0.12f - t) * 240f * (sin(wavePhase.value * 3f + 1.5f) * 0.5f + 0.5f)
                            } else if (t > 0.88f) {
                                (t - 0.88f) * 240f * (sin(wavePhase.value * 3f) * 0.5f + 0.5f)
                            } else {
                                0f
                            }
                            // The crest maps to 0..12 px above hStartY and the edge lift raises it
                            // further, so the highlight sits above the water line.
                            val hLineY = hStartY - (offsetsPhase * 0.5f + 0.5f) * 12f - edge
                            lineTo(xPos.toFloat(), hLineY)
                        }
                        // The lower edge is flat at 15 px below the water top, so the highlight is
                        // a band from the crest down to there.
                        lineTo(size.width + 10f, waterTopY + 15f)
                        lineTo(-10f, waterTopY + 15f)
                        close()
                    }
                    drawPath(
                        path = highlightPath,
                        color = Color.White.copy(alpha = 0.35f),
                    )
                }

                // 结果表面：顶部椭圆高光
                if (hasResult) {
                    // The oval spans 84% of the width, centered. It is 24 px tall and starts 8 px
                    // above the water line, which marks a settled surface.
                    drawOval(
                        color = resultColor.copy(alpha = 0.6f),
                        topLeft = Offset(cx - size.width * 0.42f, waterTopY - 8f),
                        size = Size(size.width * 0.84f, 24f),
                    )
                }
            }
        }
    }
}
