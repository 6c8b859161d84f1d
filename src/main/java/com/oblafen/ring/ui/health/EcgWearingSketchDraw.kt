/*
 * Draws a line sketch with a red marker: a dark curve of five cubic segments, a straight stroke
 * toward the upper right, and a red ring around a faint red dot. Coordinates are fractions of the
 * canvas size while stroke widths and radii are in dp, so the shape stretches with its box but
 * lines keep their thickness.
 */
package com.oblafen.ring.ui.health

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

internal val EcgWearingSketchDraw: DrawScope.() -> Unit = {
    val line = Color(0xFF2D322F)
    val accent = Color(0xFFFF4D4D)
    val path = Path().apply {
        // The curve begins near the lower left, at 5% width and 76% height; each cubicTo continues
        // from the previous end point.
        moveTo(size.width * 0.05f, size.height * 0.76f)
        // Dips to the curve's lowest end point, 86% height, at the horizontal centre.
        cubicTo(
            size.width * 0.22f,
            size.height * 0.70f,
            size.width * 0.35f,
            size.height * 0.72f,
            size.width * 0.50f,
            size.height * 0.86f,
        )
        cubicTo(
            size.width * 0.60f,
            size.height * 0.68f,
            size.width * 0.58f,
            size.height * 0.46f,
            size.width * 0.48f,
            size.height * 0.34f,
        )
        // Climbs to the highest end point, 22% height at 55% width, before the next segment heads
        // back down to 58% height.
        cubicTo(
            size.width * 0.42f,
            size.height * 0.28f,
            size.width * 0.46f,
            size.height * 0.18f,
            size.width * 0.55f,
            size.height * 0.22f,
        )
        cubicTo(
            size.width * 0.65f,
            size.height * 0.26f,
            size.width * 0.68f,
            size.height * 0.44f,
            size.width * 0.74f,
            size.height * 0.58f,
        )
        // Ends at 90% width and 30% height; the path stays open and is only stroked, never filled.
        cubicTo(
            size.width * 0.80f,
            size.height * 0.46f,
            size.width * 0.84f,
            size.height * 0.36f,
            size.width * 0.90f,
            size.height * 0.30f,
        )
    }
    drawPath(
        path = path,
        color = line,
        style = Stroke(
            width = 2.dp.toPx(),
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        ),
    )
    drawLine(
        color = line,
        start = Offset(size.width * 0.46f, size.height * 0.28f),
        end = Offset(size.width * 0.88f, size.height * 0.08f),
        strokeWidth = 2.dp.toPx(),
        cap = StrokeCap.Round,
    )
    drawCircle(
        color = accent,
        radius = 8.dp.toPx(),
        center = Offset(size.width * 0.48f, size.height * 0.37f),
        style = Stroke(width = 2.dp.toPx()),
    )
    drawCircle(
        color = accent.copy(alpha = 0.35f),
        radius = 3.dp.toPx(),
        center = Offset(size.width * 0.48f, size.height * 0.37f),
    )
}
