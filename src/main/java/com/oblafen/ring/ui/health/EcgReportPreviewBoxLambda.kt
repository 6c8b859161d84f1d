/*
 * Lays out a drawn ECG report canvas inside a constrained box. Zoom is applied by resizing the
 * canvas and passing the resulting scale to EcgReportCanvas, not by scaling a layer, so the
 * drawing is redrawn at the new size. Pan is applied separately through a remembered layer block
 * that only translates. Reading previewZoom.value here means each zoom change recomposes this
 * body.
 */
package com.oblafen.ring.ui.health

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp

internal class EcgReportPreviewBoxLambda(
    private val rowCount: Int,
    private val samples: List<Int>,
    private val previewZoom: MutableState<Float>,
    private val previewOffset: MutableState<Offset>,
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
  override fun invoke(
    boxScope: BoxWithConstraintsScope,
    composer: Composer,
    changed: Int,
  ) {
    var dirty = changed
    if (dirty and 14 == 0) {
      dirty = dirty or if (composer.changed(boxScope)) 4 else 2
    }
    if (dirty and 91 != 18 || !composer.skipping) {
      if (isTraceInProgress())
          traceEventStart(
              -1457201147,
              dirty,
              -1,
              "com.oblafen.ring.ui.health.EcgReportPreviewDialog.<anonymous>.<anonymous>.<anonymous> (EcgResultScreen.kt:334)",
          )
      val widthDp = boxScope.maxWidth.value
      // The report is 1350 dp wide and 100 dp per row plus 52 dp tall, shrunk to fit and zoomed up to 3x.
      val baseReportWidthDp = 1350f
      val baseReportHeightDp = rowCount * 100 + 52
      // A box narrower than 1350 dp shrinks the report, but a wider box never enlarges it past
      // 1:1. For example, 360 / 1350 gives about 0.267.
      val baseScale = (widthDp / baseReportWidthDp).coerceAtMost(1f)
      val previewScale = previewZoom.value
      // The gesture zoom multiplies the fit scale, and the product is capped. At 360 dp a zoom of
      // 4 gives 1.067. At a box 1500 dp wide the fit scale is 1, so a zoom of 4 is cut to 3.
      val renderScale = (baseScale * previewScale).coerceAtMost(3f)
      val canvasWidth = Modifier.width(Dp(baseReportWidthDp * renderScale))
      // With 3 rows the base height is 352 dp, which becomes about 93.9 dp at a render scale of
      // 0.267.
      val canvasHeight = Modifier.height(Dp(baseReportHeightDp * renderScale))
      // The layer block is remembered so the same instance is reused across recompositions.
      composer.startReplaceGroup(-1999615769)
      var layerBlock = composer.rememberedValue()
      if (layerBlock === Composer.Empty) {
        layerBlock = EcgReportPreviewOffsetLambda(previewOffset)
        composer.updateRememberedValue(layerBlock)
      }
      composer.endReplaceGroup()
      @Suppress("UNCHECKED_CAST")
      val offsetLayer = layerBlock as (GraphicsLayerScope) -> Unit
      // The canvas is centered in the box at its scaled size and then translated by the pan offset
      // at draw time.
      EcgReportCanvas(
          samples,
          rowCount,
          renderScale,
          boxScope.align(canvasWidth.then(canvasHeight), Alignment.Center)
              .graphicsLayer(offsetLayer),
          composer,
          8,
          0,
      )
      if (isTraceInProgress()) traceEventEnd()
    } else {
      composer.skipToGroupEnd()
    }
  }
}
