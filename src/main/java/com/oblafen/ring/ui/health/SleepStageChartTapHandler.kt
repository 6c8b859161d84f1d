/*
 * Turns a tap on the sleep stage chart into a tooltip. The tap's x position becomes a time, that
 * time picks the stage containing it, and nearby heart rate, blood oxygen and HRV readings are
 * looked up. The result is written to tooltipState. Labels and format strings are injected, so
 * this class holds no text of its own.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.oblafen.ring.core.common.AppTimeFormatter
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.local.entity.HrvEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity

/** 根据点击位置查找对应睡眠阶段，并组装提示文本。 */
internal class SleepStageChartTapHandler(
    private val scope: PointerInputScope,
    private val chartEndTime: Long,
    private val chartStartTime: Long,
    private val sortedStages: List<SleepStageEntity>,
    private val sleepHeartRates: List<HeartRateEntity>,
    private val sleepBloodOxygens: List<BloodOxygenEntity>,
    private val sleepHrvs: List<HrvEntity>,
    private val nonStageLabel: String,
    private val stageDeepLabel: String,
    private val stageLightLabel: String,
    private val stageRemLabel: String,
    private val stageAwakeLabel: String,
    private val stageUnknownLabel: String,
    private val timeFormatter: AppTimeFormatter,
    private val durationFormat: String,
    private val bpmFormat: String,
    private val percentFormat: String,
    private val msFormat: String,
    private val tooltipState: MutableState<TooltipInfo?>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Unlike the line chart drag handler, this uses no left padding and no clamp, so x is
        // taken over the full width. Example: with a start of 0, a span of 28,800,000 ms and a
        // width of 600, a tap at x 300 gives 14,400,000.
        val fraction = (offset.x / scope.size.width).toDouble()
        val tapTime =
            chartStartTime + (fraction * (chartEndTime - chartStartTime).toDouble().coerceAtLeast(1.0)).toLong()
        // Both stage bounds are inclusive, so a tap exactly on a shared boundary matches whichever
        // stage comes first in the list. A tap in a gap gives null.
        val stage = sortedStages.firstOrNull { tapTime in it.startTime..it.endTime }
        // Each vital is looked up by tapTime alone, independent of whether a stage matched.
        val hr = sleepHeartRates.nearestByTime(tapTime, SleepStageHeartRateTimestamp)
        val spo2 = sleepBloodOxygens.nearestByTime(tapTime, SleepStageBloodOxygenTimestamp)
        val hrv = sleepHrvs.nearestByTime(tapTime, SleepStageHrvTimestamp)
        // Every tap replaces the previous tooltip, anchored at the raw tap point. Any missing
        // value shows "--", and the title falls back to nonStageLabel. String.format uses the
        // default locale.
        tooltipState.value = TooltipInfo(
            x = offset.x,
            y = offset.y,
            title = stage?.let {
                getStageName(
                    stageDeepLabel,
                    stageLightLabel,
                    stageRemLabel,
                    stageAwakeLabel,
                    stageUnknownLabel,
                    it.stageType
                )
            }
                ?: nonStageLabel,
            timeRange = stage?.let {
                "${timeFormatter.formatTime(it.startTime)} - ${timeFormatter.formatTime(it.endTime)}"
            } ?: "--",
            duration = stage?.let { String.format(durationFormat, it.durationMinutes) } ?: "--",
            heartRate = hr?.let { String.format(bpmFormat, it.bpm) } ?: "--",
            bloodOxygen = spo2?.let { String.format(percentFormat, it.spo2) } ?: "--",
            hrv = hrv?.let { String.format(msFormat, it.hrvValue) } ?: "--"
        )
    }
}
