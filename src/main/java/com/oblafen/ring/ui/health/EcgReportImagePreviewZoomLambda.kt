/*
 * Scales the layer equally on both axes by the shared zoom and shifts it by the shared pan offset.
 * Both states are read on every layer update.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class EcgReportImagePreviewZoomLambda(
    private val previewZoom: MutableState<Float>,
    private val previewOffset: MutableState<Offset>,
) : Function1<GraphicsLayerScope, Unit> {
  override fun invoke(layer: GraphicsLayerScope) {
    layer.scaleX = previewZoom.value
    layer.scaleY = previewZoom.value
    layer.translationX = previewOffset.value.x
    layer.translationY = previewOffset.value.y
  }
}
