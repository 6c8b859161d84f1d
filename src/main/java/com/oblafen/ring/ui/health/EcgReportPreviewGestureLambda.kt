/*
 * Turns each transform gesture event into the shared zoom and pan states. Centroid and rotation
 * are ignored.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class EcgReportPreviewGestureLambda(
    private val previewZoom: MutableState<Float>,
    private val previewOffset: MutableState<Offset>,
) : Function4<Offset, Offset, Float, Float, Unit> {
  override fun invoke(
    centroid: Offset,
    pan: Offset,
    zoom: Float,
    rotation: Float,
  ) {
    // Zoom accumulates multiplicatively and is clamped, for example 3.5 * 1.5 = 5.25 becomes 4.
    val nextZoom = (previewZoom.value * zoom).coerceIn(1f, 4f)
    // Returning to zoom 1 recenters the view, and any other zoom adds the pan. The offset is
    // decided from the new zoom before the zoom state is written.
    previewOffset.value =
        if (nextZoom == 1f) Offset.Zero else previewOffset.value + pan
    previewZoom.value = nextZoom
  }
}
