/*
 * Acts as a tap handler that stores the nearest chart point in shared Compose state for the caller
 * to read.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// Maps the tapped x position to a timestamp and selects the point closest to it.
internal class HeartRateLineChartSelector(
    private val pointerScope: PointerInputScope,
    private val endTime: Long,
    private val startTime: Long,
    private val points: List<HeartRateChartPoint>,
    private val selectedPoint: MutableState<HeartRateChartPoint?>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        val width = pointerScope.size.width.toFloat().coerceAtLeast(1f)
        val left = with(pointerScope) { 30.dp.toPx() }
        val chartWidth = (width - left).coerceAtLeast(1f)
        val span = (endTime - startTime).toDouble().coerceAtLeast(1.0)
        // Taps outside the plot clamp to its ends, e.g. width 330 px, a 30 px inset and a tap at x
        // 180 give ratio 0.5, the middle of the range.
        val ratio = ((offset.x - left).coerceIn(0f, chartWidth) / chartWidth).toDouble()
        val target = startTime + (ratio * span).toLong()
        // Null when points is empty, and ties keep the first listed point.
        selectedPoint.value = points.minByOrNull { point -> abs(point.timestamp - target) }
    }
}
