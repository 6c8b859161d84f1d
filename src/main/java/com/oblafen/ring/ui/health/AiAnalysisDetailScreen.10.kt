package com.oblafen.ring.ui.health

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.oblafen.ring.ui.theme.LocalRingColors

// Half-ring gauge with a score above a label; the arc fills in proportion
// to sweepAngle, where 180 means full.
@Composable
private fun SemiCircleScoreGauge(
    score: String,
    label: String,
    color: Color,
    gradientStart: Color,
    sweepAngle: Float,
) {
    val c = LocalRingColors.current
    Box(
        modifier = Modifier
            .width(100.dp)
            .height(72.dp)
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val strokeWidth = 10.dp.toPx()
            val halfSw = strokeWidth / 2
            val canvasW = size.width
            // Endpoints are inset by half the stroke so the round caps stay inside the canvas
            // width.
            val startX = halfSw
            val endX = canvasW - halfSw
            val baseY = 55.dp.toPx()
            val bulge = (-10).dp.toPx()

            // 中点处顶点 y = 0.25*baseY + 0.75*bulge = 6.25dp，高于水平线，向上凸
            val startPoint = Offset(startX, baseY)
            val endPoint = Offset(endX, baseY)

            // Cubic Bezier with control points (startX, bulge) and (endX, bulge), the same curve
            // trackPath uses, so the fill lies exactly on the track.
            fun cubicPoint(t: Float): Offset {
                val mt = 1f - t
                val mt2 = mt * mt
                val mt3 = mt2 * mt
                val t2 = t * t
                val t3 = t2 * t
                return Offset(
                    mt3 * startPoint.x + 3 * mt2 * t * startPoint.x + 3 * mt * t2 * endPoint.x + t3 * endPoint.x,
                    mt3 * startPoint.y + 3 * mt2 * t * bulge + 3 * mt * t2 * bulge + t3 * endPoint.y
                )
            }

            fun pathStroke(brush: Brush) {
                val path = Path().apply { moveTo(startPoint.x, startPoint.y) }
                val steps = 72
                val clamped = sweepAngle.coerceIn(0f, 180f)
                val tFull = clamped / 180f
                // The fill follows the curve parameter t, not arc length. For example, sweepAngle
                // 90 gives tFull 0.5 and 36 of 72 segments.
                val outlineSteps = (steps * tFull).toInt().coerceAtLeast(1)
                for (i in 1..outlineSteps) {
                    val t = i.toFloat() / steps.toFloat()
                    val p = cubicPoint(t)
                    path.lineTo(p.x, p.y)
                }
                // Adds the last partial segment when tFull falls between samples. For example,
                // sweepAngle 91 gives 36 segments plus a point at t≈0.5056.
                if (tFull > outlineSteps.toFloat() / steps.toFloat()) {
                    val p = cubicPoint(tFull)
                    path.lineTo(p.x, p.y)
                }
                drawPath(
                    path = path,
                    brush = brush,
                    style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }

            val trackPath = Path().apply {
                moveTo(startPoint.x, startPoint.y)
                cubicTo(
                    startPoint.x, bulge,
                    endPoint.x, bulge,
                    endPoint.x, endPoint.y,
                )
            }
            // The track is drawn before the fill so the fill paints over it.
            drawPath(
                path = trackPath,
                color = c.dividerFaint,
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )

            // A zero or negative sweepAngle draws only the track.
            if (sweepAngle / 180f > 0f) {
                pathStroke(
                    brush = Brush.linearGradient(
                        colors = listOf(gradientStart, color),
                        start = startPoint,
                        end = endPoint,
                    ),
                )
            }
        }
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = score,
                    style = MaterialTheme.typography.displayMedium,
                    color = c.textPrimary,
                )
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelSmall,
                    color = c.textTertiary,
                )
            }
        }
    }
}
