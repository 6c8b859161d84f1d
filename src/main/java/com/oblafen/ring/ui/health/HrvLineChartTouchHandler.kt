/*
 * Maps a pointer position on the line chart to the chart point whose timestamp lies closest, and
 * stores that point in selectedPoint. The x position past a 30 dp left padding is scaled linearly
 * onto the time span from startTime to endTime.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs

private class HrvLineChartTouchHandler(
    private val scope: PointerInputScope,
    private val endTime: Long,
    private val startTime: Long,
    private val points: List<HrvChartPoint>,
    private val selectedPoint: MutableState<HrvChartPoint?>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // The floor of 1 on the widths and the span keeps the division from dividing by zero.
        val width = scope.size.width.toFloat().coerceAtLeast(1f)
        val leftPadding = with(scope) { 30.dp.toPx() }
        val chartWidth = (width - leftPadding).coerceAtLeast(1f)
        val span = (endTime - startTime).toDouble().coerceAtLeast(1.0)
        // Touches inside the padding clamp to startTime, and touches beyond the right edge clamp
        // to endTime.
        val pointX = (offset.x - leftPadding).coerceIn(0f, chartWidth)
        // With chartWidth 300 px, pointX 180 px and a span of 1000 ms, the target is 180/300 ×
        // 1000 = startTime + 600.
        val targetTimestamp = startTime + (pointX / chartWidth * span).toLong()
        // If the points list is empty, the result is null and the selection is cleared.
        val nearestPoint = points.minByOrNull { point -> abs(point.timestamp - targetTimestamp) }
        selectedPoint.value = nearestPoint
    }
}
