/*
 * Converts a tap into a time between startTime and endTime, then stores the point nearest that
 * time in the MutableState the chart drawer highlights.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs

internal class BloodPressureChartTouchHandler(
    private val scope: PointerInputScope,
    private val selectedPointState: MutableState<BloodPressureChartPoint?>,
    private val points: List<BloodPressureChartPoint>,
    private val startTime: Long,
    private val endTime: Long,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        val width = scope.size.width.coerceAtLeast(1).toFloat()
        val left = scope.run { 30.dp.toPx() }
        val plotWidth = (width - left).coerceAtLeast(1f)
        val duration = (endTime - startTime).toDouble().coerceAtLeast(1.0)
        // Taps inside the label inset or past the right edge clamp to the plot edges.
        val clampedX = (offset.x - left).coerceIn(0f, plotWidth)
        val selectedTime = startTime + ((clampedX / plotWidth) * duration).toLong()
        // An empty list clears the selection to null, and ties keep the earlier point.
        selectedPointState.value = points.minByOrNull { point -> abs(point.timestamp - selectedTime) }
    }
}
