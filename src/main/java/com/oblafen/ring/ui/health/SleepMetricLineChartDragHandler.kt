/*
 * Maps a pointer x position on a metric line chart to a time inside startTime..endTime. It stores
 * the point that nearestByTime returns for that time in selectedPoint.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

/** 将指针位置映射到最近数据点。 */
internal class SleepMetricLineChartDragHandler(
    private val scope: PointerInputScope,
    private val endTime: Long,
    private val startTime: Long,
    private val points: List<SleepMetricPoint>,
    private val selectedPoint: MutableState<SleepMetricPoint?>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        val width = scope.size.width.toFloat().coerceAtLeast(1f)
        val pad = with(scope) { 24.dp.toPx() }
        val chartW = (width - pad).coerceAtLeast(1f)
        // Say pad is 24 px and width is 424, so chartW is 400. Then x 224 gives fraction 0.5 and a
        // target halfway through the window. Any x left of pad clamps to startTime.
        val targetTime = startTime +
            (((offset.x - pad).coerceIn(0f, chartW) / chartW) * (endTime - startTime).toDouble()
                .coerceAtLeast(1.0)).toLong()
        selectedPoint.value = points.nearestByTime(targetTime, SleepMetricLineChartTimestamp)
    }
}
