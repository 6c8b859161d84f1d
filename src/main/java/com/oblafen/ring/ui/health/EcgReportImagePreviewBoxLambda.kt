/*
 * Shows a bitmap ECG report at the box's full width with its height scaled to keep the bitmap's
 * aspect ratio, then zooms and pans it through a graphics layer. The layer block is created once,
 * remembered in the composition and reused. It reads the shared zoom and offset states each time
 * the layer updates, so gesture changes move the image without rebuilding it.
 */
package com.oblafen.ring.ui.health

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.oblafen.ring.R

internal class EcgReportImagePreviewBoxLambda(
    private val image: ImageBitmap,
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
    // When the changed-flag test and composer.skipping both allow a skip, skipToGroupEnd jumps
    // past the group and keeps the previous output.
    if (dirty and 91 != 18 || !composer.skipping) {
      if (isTraceInProgress())
          traceEventStart(
              338948839,
              dirty,
              -1,
              "com.oblafen.ring.ui.health.EcgReportImagePreviewDialog.<anonymous>.<anonymous>.<anonymous> (EcgResultScreen.kt:413)",
          )
      val maxWidthDp = boxScope.maxWidth.value
      // The bitmap's height-to-width ratio is applied to the box width, for example 400 px by 800
      // px in a 360 dp box gives 400 * 360 / 800 = 180 dp.
      val heightDp = Dp(image.height * maxWidthDp / image.width)
      val title = stringResource(R.string.ecg_result_chart_preview, composer, 0)
      // The layer block is remembered so the same instance is reused across recompositions.
      composer.startReplaceGroup(-35607076)
      // Only the first composition finds Composer.Empty and builds the block, so later
      // recompositions keep the state objects captured then.
      var layerBlock = composer.rememberedValue()
      if (layerBlock === Composer.Empty) {
        layerBlock = EcgReportImagePreviewZoomLambda(previewZoom, previewOffset)
        composer.updateRememberedValue(layerBlock)
      }
      composer.endReplaceGroup()
      @Suppress("UNCHECKED_CAST")
      val zoomLayer = layerBlock as (GraphicsLayerScope) -> Unit
      // Zoom and pan act on the layer, so the Image keeps its measured 360 by 180 dp style size
      // while it is drawn scaled and shifted.
      Image(
          bitmap = image,
          contentDescription = title,
          modifier =
              Modifier.width(Dp(maxWidthDp))
                  .height(heightDp)
                  .graphicsLayer(zoomLayer),
          contentScale = ContentScale.Fit,
      )
      if (isTraceInProgress()) traceEventEnd()
    } else {
      composer.skipToGroupEnd()
    }
  }
}
