/*
 * Turns pinch and pan gesture deltas into inline chart zoom and offset state; rotation is ignored.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class InlineChartTransform(
    private val inlineChartZoom: MutableState<Float>,
    private val inlineChartOffset: MutableState<Offset>
) : (Float, Offset, Float) -> Unit {
    override fun invoke(zoomChange: Float, panChange: Offset, rotationChange: Float) {
        // Zoom multiplies, then is clamped: 3.5 times a 1.5 change gives 5.25, which is clamped to
        // 4.
        val newZoom = (inlineChartZoom.value * zoomChange).coerceIn(1f, 4f)
        // Back at 1x the chart snaps back to its origin
        inlineChartOffset.value = if (newZoom == 1f) Offset.Zero else inlineChartOffset.value + panChange
        inlineChartZoom.value = newZoom
    }
}
