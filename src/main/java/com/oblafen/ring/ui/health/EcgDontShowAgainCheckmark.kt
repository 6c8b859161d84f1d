/*
 * Draws a white checkmark as two 2dp round-capped strokes, placing every point as a fraction of
 * the canvas so it scales with its box.
 */
package com.oblafen.ring.ui.health

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

/**
 * Both strokes share the point at 42% width and 75% height, which becomes the check's lower
 * corner.
 */
internal val EcgDontShowAgainCheckmark: DrawScope.() -> Unit = {
    drawLine(
        color = Color.White,
        start = Offset(size.width * 0.18f, size.height * 0.52f),
        end = Offset(size.width * 0.42f, size.height * 0.75f),
        strokeWidth = 2.dp.toPx(),
        cap = StrokeCap.Round,
    )
    drawLine(
        color = Color.White,
        start = Offset(size.width * 0.42f, size.height * 0.75f),
        end = Offset(size.width * 0.84f, size.height * 0.22f),
        strokeWidth = 2.dp.toPx(),
        cap = StrokeCap.Round,
    )
}
