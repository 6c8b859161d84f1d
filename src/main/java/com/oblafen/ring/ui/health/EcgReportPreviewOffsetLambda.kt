/*
 * Shifts the layer by the shared pan offset and never scales it. The offset is read on every layer
 * update so the layer follows the gesture.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class EcgReportPreviewOffsetLambda(
    private val previewOffset: MutableState<Offset>,
) : Function1<GraphicsLayerScope, Unit> {
  override fun invoke(layer: GraphicsLayerScope) {
    layer.translationX = previewOffset.value.x
    layer.translationY = previewOffset.value.y
  }
}
