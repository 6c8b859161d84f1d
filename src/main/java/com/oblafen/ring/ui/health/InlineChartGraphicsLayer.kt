/*
 * Copies the shared inline chart zoom and offset onto a graphics layer. Because the states are
 * read inside the layer block, zoom and pan changes update the layer without recomposing.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class InlineChartGraphicsLayer(
    private val inlineChartZoom: MutableState<Float>,
    private val inlineChartOffset: MutableState<Offset>
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Both axes use one factor, so the chart keeps its aspect ratio.
        graphicsLayer.scaleX = inlineChartZoom.value
        graphicsLayer.scaleY = inlineChartZoom.value
        graphicsLayer.translationX = inlineChartOffset.value.x
        graphicsLayer.translationY = inlineChartOffset.value.y
    }
}
