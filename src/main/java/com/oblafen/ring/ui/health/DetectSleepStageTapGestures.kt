/*
 * Listens for taps on a sleep stage chart and hands each tap to a SleepStageChartTapHandler. That
 * handler is built from the chart's time window, the sorted stages, the heart rate, blood oxygen
 * and HRV readings, the stage labels and the format strings. It writes the resulting tooltip into
 * tooltipState. Because this suspends on a PointerInputScope, it must run inside a pointer input
 * block.
 */
package com.oblafen.ring.ui.health

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.oblafen.ring.core.common.AppTimeFormatter
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.local.entity.HrvEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity

/** 注册睡眠阶段图表点击手势。 */
internal suspend fun PointerInputScope.detectSleepStageTapGestures(
    chartEndTime: Long,
    chartStartTime: Long,
    sortedStages: List<SleepStageEntity>,
    sleepHeartRates: List<HeartRateEntity>,
    sleepBloodOxygens: List<BloodOxygenEntity>,
    sleepHrvs: List<HrvEntity>,
    nonStageLabel: String,
    stageDeepLabel: String,
    stageLightLabel: String,
    stageRemLabel: String,
    stageAwakeLabel: String,
    stageUnknownLabel: String,
    timeFormatter: AppTimeFormatter,
    durationFormat: String,
    bpmFormat: String,
    percentFormat: String,
    msFormat: String,
    tooltipState: MutableState<TooltipInfo?>
) {
    // Only onTap is supplied, so double taps, long presses and press events get no handling here.
    // The receiver scope is passed along so the handler reads the chart's size at tap time.
    detectTapGestures(
        onTap = SleepStageChartTapHandler(
            this,
            chartEndTime,
            chartStartTime,
            sortedStages,
            sleepHeartRates,
            sleepBloodOxygens,
            sleepHrvs,
            nonStageLabel,
            stageDeepLabel,
            stageLightLabel,
            stageRemLabel,
            stageAwakeLabel,
            stageUnknownLabel,
            timeFormatter,
            durationFormat,
            bpmFormat,
            percentFormat,
            msFormat,
            tooltipState
        )
    )
}
