/*
 * Turns a tap's x position on the trend chart into a timestamp and stores the point closest to it
 * in selectedPoint.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs

internal class TemperatureTrendChartTapHandler(
    private val points: List<TemperatureChartPoint>,
    private val startTime: Long,
    private val scope: PointerInputScope,
    private val selectedPoint: MutableState<TemperatureChartPoint?>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (points.isEmpty()) return

        // Sorting by timestamp lets the first and last points bound the time axis.
        val sorted = points.sortedBy { it.timestamp }
        val dataStart = sorted.first().timestamp
        // Without a real time span, fall back to one day after startTime
        val dataEnd = sorted.last().timestamp.takeIf { it > dataStart } ?: (startTime + 24 * 60 * 60 * 1000L)
        val leftPadding = with(scope) { 34.dp.toPx() }
        val rightPadding = with(scope) { 10.dp.toPx() }
        // The width leaves out both paddings and is at least 1 px, so the division below never
        // divides by zero.
        val chartWidth = (scope.size.width - rightPadding - leftPadding).coerceAtLeast(1f)
        val clickLeft = (offset.x - leftPadding).coerceIn(0f, chartWidth)
        // With a width of 200 px and a tap 50 px past the left padding, the target is dataStart
        // plus a quarter of the span.
        val targetTime = dataStart + ((clickLeft / chartWidth).toDouble() * (dataEnd - dataStart)).toLong()
        // On a tie the earlier point wins, since the list is sorted ascending.
        selectedPoint.value = sorted.minByOrNull { abs(it.timestamp - targetTime) }
    }
}
