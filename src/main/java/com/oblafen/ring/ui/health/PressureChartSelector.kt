/*
 * Turns a tap's x position into a time on the chart's axis and writes the nearest point into
 * shared Compose state. It is handed to the pointer scope as the tap callback, and it reads the
 * scope's current size on each tap. The plot area starts 30dp from the left edge and runs to the
 * scope's full width.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// Selects the chart point whose timestamp is closest to the tapped x position.
internal class PressureChartSelector(
    private val pointerInputScope: PointerInputScope,
    private val endTime: Long,
    private val startTime: Long,
    private val points: List<PressureChartPoint>,
    private val selectedPoint: MutableState<PressureChartPoint?>,
) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {
        val left = with(pointerInputScope) { 30.dp.toPx() }
        val right = pointerInputScope.size.width.toFloat().coerceAtLeast(1f)
        // Width is kept at 1 or more so the division below stays finite on a very small view.
        val width = (right - left).coerceAtLeast(1f)
        val spanMs = (endTime - startTime).toDouble().coerceAtLeast(1.0)
        val targetX = (offset.x - left).coerceIn(0f, width)
        // With left at 30px, a width of 300px and a tap at x 180, targetX is 150, so the target
        // time lies halfway through the span.
        val targetTime = startTime + ((targetX / width) * spanMs).toLong()

        // If the list is empty, the selection is set to null.
        selectedPoint.value = points.minByOrNull { point ->
            abs(point.timestamp - targetTime)
        }
    }
}
