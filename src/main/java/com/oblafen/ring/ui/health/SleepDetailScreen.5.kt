package com.oblafen.ring.ui.health

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.ring.R
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.local.entity.HrvEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius

// The sleep stage chart: it prepares the sorted stages and the
// session-filtered records, and draws the chart with its tooltip.
@Composable
fun SleepStageChart(
    sessions: List<SleepSessionEntity>,
    stages: List<SleepStageEntity>,
    heartRates: List<HeartRateEntity>,
    bloodOxygens: List<BloodOxygenEntity>,
    hrvs: List<HrvEntity>,
    startTime: Long,
    endTime: Long,
) {
    val ringColors = LocalRingColors.current
    val chartDeep = ringColors.sleepDeep
    val chartLight = ringColors.sleepLight
    val chartRem = ringColors.sleepRem
    val chartAwake = ringColors.sleepAwake
    val stageDeepLabel = stringResource(R.string.sleep_stage_deep)
    val stageLightLabel = stringResource(R.string.sleep_stage_light)
    val stageRemLabel = stringResource(R.string.sleep_stage_rem)
    val stageAwakeLabel = stringResource(R.string.sleep_stage_awake)
    val stageUnknownLabel = stringResource(R.string.sleep_stage_unknown)
    val nonStageLabel = stringResource(R.string.sleep_tooltip_non_stage)
    val tooltipDurationFormat = stringResource(R.string.sleep_tooltip_duration_format)
    val tooltipStageFormat = stringResource(R.string.sleep_tooltip_stage_format)
    val tooltipHrSpo2Format = stringResource(R.string.sleep_tooltip_hr_spo2_format)
    val tooltipHrvFormat = stringResource(R.string.sleep_tooltip_hrv_format)
    val tooltipCloseLabel = stringResource(R.string.sleep_tooltip_close)
    val unitBpmFormat = stringResource(R.string.detail_unit_bpm_format)
    val unitPercentFormat = stringResource(R.string.detail_unit_percent_format)
    val unitMsFormat = stringResource(R.string.detail_unit_ms_format)
    // The chart spans from the earliest session start to the latest session end. With no sessions
    // it falls back to the given startTime and endTime.
    val chartStart = sessions.minOfOrNull { it.startTime } ?: startTime
    val chartEnd = sessions.maxOfOrNull { it.endTime } ?: endTime
    // Sorted by start time once per stages list, and the pointer handler and the drawing both
    // receive this sorted list.
    val sortedStages = remember(stages) { stages.sortedBy { it.startTime } }
    // Keyed on sessions as well as the records, so records are filtered again when the session
    // windows change.
    val filteredHeartRates = remember(heartRates, sessions) {
        filterRecordsInSleep(heartRates, sessions) { it.recordTime }
    }
    val filteredBloodOxygens = remember(bloodOxygens, sessions) {
        filterRecordsInSleep(bloodOxygens, sessions) { it.recordTime }
    }
    val filteredHrvs = remember(hrvs, sessions) {
        filterRecordsInSleep(hrvs, sessions) { it.recordTime }
    }
    // Null means no tooltip is shown. The pointer handler, the drawing and the close button all
    // share this state.
    val tooltip = remember { mutableStateOf<TooltipInfo?>(null) }
    val timeFormatter = rememberAppTimeFormatter()

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        // One fixed width is used for both the centring and the clamp, so changing it changes
        // both.
        val tooltipWidth = 210.dp
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(sortedStages, chartStart, chartEnd) {
                    sleepStageChartPointer(
                        chartEnd,
                        chartStart,
                        sortedStages,
                        filteredHeartRates,
                        filteredBloodOxygens,
                        filteredHrvs,
                        nonStageLabel,
                        stageDeepLabel,
                        stageLightLabel,
                        stageRemLabel,
                        stageAwakeLabel,
                        stageUnknownLabel,
                        timeFormatter,
                        tooltipDurationFormat,
                        unitBpmFormat,
                        unitPercentFormat,
                        unitMsFormat,
                        tooltip,
                    )
                },
        ) {
            sleepStageChartDraw(
                chartEnd,
                chartStart,
                sortedStages,
                chartDeep,
                chartLight,
                chartRem,
                chartAwake,
                tooltip,
            )
        }

        tooltip.value?.let { info ->
            val tooltipOffsetPx = info.x
            // Centres the tooltip on the touched x, then clamps it inside the chart. With maxWidth
            // 360dp, maxOffset is 150dp. A touch at 20dp gives -85dp, clamped to 0. A touch at
            // 340dp gives 235dp, clamped to 150dp.
            var tooltipOffset = (with(density) { tooltipOffsetPx.toDp() } - tooltipWidth / 2)
            // When the chart is narrower than the tooltip, this floors at 0, so the tooltip stays
            // at the left edge and overflows to the right.
            val maxOffset = (maxWidth - tooltipWidth).coerceAtLeast(0.dp)
            if (tooltipOffset < 0.dp) tooltipOffset = 0.dp
            if (tooltipOffset > maxOffset) tooltipOffset = maxOffset
            Box(
                modifier = Modifier
                    .offset(x = tooltipOffset, y = 8.dp)
                    .width(tooltipWidth)
                    .background(ringColors.tooltipBg.copy(alpha = 0.84f), shape = RingRadius.Sm)
                    .padding(10.dp),
            ) {
                Column {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = info.title,
                            color = Color.White,
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.weight(1f),
                        )
                        // A 24dp clickable circle. Tapping it clears the state, which removes the
                        // tooltip.
                        Box(
                            modifier = Modifier
                                .size(24.dp)
                                .clip(RingRadius.Pill)
                                .clickable { tooltip.value = null },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = tooltipCloseLabel,
                                color = ringColors.tooltipText,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = tooltipStageFormat.format(info.timeRange),
                        color = ringColors.tooltipText,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = info.duration,
                        color = ringColors.tooltipText,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = tooltipHrSpo2Format.format(info.heartRate, info.bloodOxygen),
                        color = ringColors.tooltipText,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = tooltipHrvFormat.format(info.hrv),
                        color = ringColors.tooltipText,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * Splits the height into four equal bands, with type 0 at the bottom and type 3 at the top. It
 * returns the band's top and its height. With totalHeight 400, unit is 100, so type 0 gives (300,
 * 100) and type 3 gives (0, 100). Any other type gets a zero-height band at the top.
 */
private fun stageYRange(type: Int, totalHeight: Float): Pair<Float, Float> {
    val unit = totalHeight / 4f
    return when (type) {
        0 -> Pair(totalHeight - unit, unit)
        1 -> Pair(totalHeight - unit * 2, unit)
        2 -> Pair(totalHeight - unit * 3, unit)
        3 -> Pair(totalHeight - unit * 4, unit)
        else -> Pair(0f, 0f)
    }
}

/**
 * Uses the same type codes as stageYRange: 0 deep, 1 light, 2 rem, 3 awake. Any other type is
 * drawn gray.
 */
private fun stageColor(
    deep: Color,
    light: Color,
    rem: Color,
    awake: Color,
    type: Int,
): Color {
    return when (type) {
        0 -> deep
        1 -> light
        2 -> rem
        3 -> awake
        else -> Color.Gray
    }
}
