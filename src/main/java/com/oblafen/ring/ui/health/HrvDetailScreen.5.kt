package com.oblafen.ring.ui.health

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.dividerThin
import com.oblafen.ring.ui.theme.teal
import com.oblafen.ring.ui.theme.textTertiary
import kotlin.math.abs
import kotlin.math.max

// Draws the HRV line chart: the axes, the smoothed curve, the points, the tap handling
// and the selected-point tooltip.
@Composable
private fun HrvLineChart(points: List<HrvChartPoint>, startTime: Long, endTime: Long) {
    // Keyed on points, so a new data list clears the selection rather than keeping a point that
    // may no longer exist.
    val selectedPoint = remember(points) { mutableStateOf<HrvChartPoint?>(null) }
    val yLabels = remember { listOf(120, 90, 60, 30, 0) }
    Box(Modifier.fillMaxSize()) {
        Canvas(
            Modifier
                .fillMaxSize()
                .pointerInput(points, startTime, endTime) {
                    // This repeats the draw block's x mapping (30dp left inset, duration floored
                    // at 1, clamp to 0..1). Change both together, or taps will select a point
                    // other than the one drawn under the finger.
                    detectTapGestures(onTap = { offset ->
                        // Select the point whose x position is closest to the tap
                        val left = 30.dp.toPx()
                        val plotW = max(size.width - left, 1f)
                        val duration = max((endTime - startTime).toFloat(), 1f)
                        selectedPoint.value = points.minByOrNull { point ->
                            abs(left + (((point.timestamp - startTime) / duration).coerceIn(0f, 1f)) * plotW - offset.x)
                        }
                    })
                }
        ) {
            val w = size.width
            val h = size.height
            val left = 30.dp.toPx()
            val top = 8.dp.toPx()
            val bottom = 12.dp.toPx()
            val plotW = max(w - left, 1f)
            val plotH = max(h - top - bottom, 1f)
            val maxY = 120f
            val minY = 0f
            val range = maxY - minY
            // Floored at 1 ms so that equal start and end times cannot divide by zero. In that
            // case any later point clamps to the right edge.
            val duration = max((endTime - startTime).toFloat(), 1f)
            fun xFor(t: Long): Float = left + (((t - startTime) / duration).coerceIn(0f, 1f)) * plotW
            // Values are clamped to 0..120, and larger values sit on the top edge. With plotH=100,
            // v=90 maps to top+25.
            fun yFor(v: Float): Float = top + (maxY - v.coerceIn(minY, maxY)) / range * plotH
            // Grid + labels
            val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = textTertiary.toArgb()
                textSize = 9.sp.toPx()
            }
            yLabels.forEach { v ->
                val y = yFor(v.toFloat())
                drawLine(dividerThin.copy(alpha = 0.3f), Offset(left, y), Offset(w, y), strokeWidth = 0.5f)
                // The baseline is shifted down by a third of the text size so the label sits
                // roughly centred on its grid line.
                drawContext.canvas.nativeCanvas.drawText(v.toString(), 0f, y + labelPaint.textSize / 3f, labelPaint)
            }
            // Smoothed gradient area + line
            if (points.size >= 2) {
                val linePath = Path()
                val fillPath = Path()
                val first = points.first()
                linePath.moveTo(xFor(first.timestamp), yFor(first.value.toFloat()))
                // The fill starts on the baseline and drops back to it at the last x, so closing
                // the path encloses the area under the curve.
                fillPath.moveTo(xFor(first.timestamp), top + plotH)
                fillPath.lineTo(xFor(first.timestamp), yFor(first.value.toFloat()))
                for (i in 1 until points.size) {
                    val point = points[i - 1]
                    val next = points[i]
                    val x1 = xFor(point.timestamp)
                    val y1 = yFor(point.value.toFloat())
                    val x2 = xFor(next.timestamp)
                    val y2 = yFor(next.value.toFloat())
                    val midX = (x1 + x2) / 2
                    val midY = (y1 + y2) / 2
                    // Each data point is used as the control point and the curve ends at the
                    // midpoint to the next one. The curve therefore touches only the first and
                    // last points, and the dots in between can sit slightly off the line. For
                    // x1=100 and x2=200, a segment ends at x=150.
                    linePath.quadraticBezierTo(x1, y1, midX, midY)
                    fillPath.quadraticBezierTo(x1, y1, midX, midY)
                    // A straight final segment is needed to carry the curve from the last midpoint
                    // onto the last point.
                    if (i == points.size - 1) {
                        linePath.lineTo(x2, y2)
                        fillPath.lineTo(x2, y2)
                    }
                }
                fillPath.lineTo(xFor(points.last().timestamp), top + plotH)
                fillPath.close()
                drawPath(
                    path = fillPath,
                    brush = Brush.verticalGradient(
                        listOf(teal.copy(alpha = 0.4f), teal.copy(alpha = 0.15f), teal.copy(alpha = 0.02f))
                    )
                )
                drawPath(linePath, teal, style = Stroke(2.dp.toPx()))
            }
            // Dots
            points.forEach { point ->
                val selected = selectedPoint.value?.timestamp == point.timestamp
                // Selection matches by timestamp, so every point sharing the tapped timestamp is
                // drawn enlarged.
                drawCircle(
                    teal,
                    radius = if (selected) 4.5f.dp.toPx() else 3.dp.toPx(),
                    center = Offset(xFor(point.timestamp), yFor(point.value.toFloat()))
                )
            }
            selectedPoint.value?.let { point ->
                val x = xFor(point.timestamp)
                drawLine(
                    color = teal.copy(alpha = 0.7f),
                    start = Offset(x, top),
                    end = Offset(x, top + plotH),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f))
                )
            }
        }
        // The tooltip sits at a fixed top-right spot, not beside the selected point.
        selectedPoint.value?.let { point ->
            val colors = LocalRingColors.current
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(y = 6.dp)
                    .background(colors.tooltipBg.copy(alpha = 0.86f), RingRadius.sm)
                    .padding(horizontal = 10.dp, vertical = 7.dp)
            ) {
                Text(
                    text = point.label + "  " + point.value + " ms",
                    color = colors.tooltipText,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
