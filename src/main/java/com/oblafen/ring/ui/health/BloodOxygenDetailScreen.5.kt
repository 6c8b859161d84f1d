package com.oblafen.ring.ui.health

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
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.dividerThin
import com.oblafen.ring.ui.theme.gold
import com.oblafen.ring.ui.theme.textTertiary

// Blood oxygen line chart composable and the helpers that map time and
// saturation values onto the chart area.
@Composable
private fun BloodOxygenLineChart(
    points: List<BloodOxygenChartPoint>,
    startTime: Long,
    endTime: Long
) {
    // Keyed on points, so a new data set drops any stale selection.
    val selectedPoint = remember(points) { mutableStateOf<BloodOxygenChartPoint?>(null) }
    val yLabels = remember { listOf(100, 95, 90, 85) }

    Box(modifier = Modifier.fillMaxSize()) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(points, startTime, endTime) {
                    detectTapGestures { tap ->
                        val leftPadPx = 30.dp.toPx()
                        val rightPadPx = 0f
                        val topPadPx = 8.dp.toPx()
                        val bottomPadPx = 12.dp.toPx()
                        // This geometry must stay identical to the drawing block below, or taps
                        // will be matched against positions other than where the dots are drawn.
                        val W = (size.width - leftPadPx - rightPadPx).coerceAtLeast(1f)
                        val H = (size.height - topPadPx - bottomPadPx).coerceAtLeast(1f)
                        // The span is floored at 1 so equal start and end times give no division
                        // by zero; timestamps outside the window are pinned to the left or right
                        // edge.
                        val span = (endTime - startTime).toFloat().coerceAtLeast(1f)
                        fun xFor(ts: Long): Float = leftPadPx + ((ts - startTime) / span).coerceIn(0f, 1f) * W
                        // Values are clamped to 85..100, so 100 maps to topPadPx and 85 to the
                        // bottom edge; 95 lands at topPadPx + H/3, one third of the way down.
                        fun yFor(value: Float): Float = topPadPx + H * (1f - (value.coerceIn(85f, 100f) - 85f) / 15f)

                        var nearest: BloodOxygenChartPoint? = null
                        var bestDistance = Float.MAX_VALUE
                        points.forEach { point ->
                            val xp = xFor(point.timestamp)
                            val yp = yFor(point.spo2.toFloat())
                            val dx = tap.x - xp
                            val dy = tap.y - yp
                            val distance = dx * dx + dy * dy
                            // A strict comparison means that on a tie the earlier point in the
                            // list wins.
                            if (distance < bestDistance) {
                                bestDistance = distance
                                nearest = point
                            }
                        }
                        // Squared distances are compared on both sides, which avoids a square
                        // root; a tap must land within 24dp of a dot to select it.
                        val thresholdSq = 24.dp.toPx() * 24.dp.toPx()
                        // A tap away from every dot clears the selection.
                        selectedPoint.value = if (bestDistance <= thresholdSq) nearest else null
                    }
                }
        ) {
            val leftPad = 30.dp.toPx()
            val rightPad = 0f
            val topPad = 8.dp.toPx()
            val bottomPad = 12.dp.toPx()
            val chartW = (size.width - leftPad - rightPad).coerceAtLeast(1f)
            val chartH = (size.height - topPad - bottomPad).coerceAtLeast(1f)
            val timeSpan = (endTime - startTime).toFloat().coerceAtLeast(1f)
            fun xFor(ts: Long): Float = leftPad + ((ts - startTime) / timeSpan).coerceIn(0f, 1f) * chartW
            fun yFor(value: Float): Float = topPad + chartH * (1f - (value.coerceIn(85f, 100f) - 85f) / 15f)
            val label = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
            label.color = textTertiary.toArgb()
            label.textSize = 9.sp.toPx()

            // Grid + y axis labels.
            yLabels.forEach { spo ->
                val y = yFor(spo.toFloat())
                drawLine(
                    color = dividerThin.copy(alpha = 0.3f),
                    start = Offset(leftPad, y),
                    end = Offset(size.width, y),
                    strokeWidth = 0.5f
                )
                // An offset of a third of the text size roughly centres the label on its grid
                // line.
                drawContext.canvas.nativeCanvas.drawText(
                    spo.toString(), 0f, y + label.textSize / 3f, label
                )
            }
            // Dashed reference line at 95%.
            val ref95 = yFor(95f)
            drawLine(
                color = gold.copy(alpha = 0.35f),
                start = Offset(leftPad, ref95),
                end = Offset(size.width, ref95),
                strokeWidth = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx()))
            )

            // A path needs at least two points; a single point is shown only as a dot.
            if (points.size >= 2) {
                val linePath = Path()
                val fillPath = Path()
                val prevX = xFor(points[0].timestamp)
                val prevY = yFor(points[0].spo2.toFloat())
                linePath.moveTo(prevX, prevY)
                // The fill starts on the baseline so the closed shape covers the area under the
                // line.
                fillPath.moveTo(prevX, topPad + chartH)
                fillPath.lineTo(prevX, prevY)
                for (i in 1 until points.size) {
                    val pointA = points[i - 1]
                    val pointB = points[i]
                    val ax = xFor(pointA.timestamp)
                    val ay = yFor(pointA.spo2.toFloat())
                    val bx = xFor(pointB.timestamp)
                    val by = yFor(pointB.spo2.toFloat())
                    val cx = (ax + bx) / 2f
                    val cy = (ay + by) / 2f
                    // Each segment ends at the midpoint between neighbours and uses the data point
                    // as its control, so the curve is smooth but passes only through the first
                    // point; the lineTo below reaches the last point.
                    linePath.quadraticBezierTo(ax, ay, cx, cy)
                    fillPath.quadraticBezierTo(ax, ay, cx, cy)
                    if (i == points.lastIndex) {
                        linePath.lineTo(bx, by)
                        fillPath.lineTo(bx, by)
                    }
                }
                // The fill drops back to the baseline under the last point before closing.
                fillPath.lineTo(xFor(points.last().timestamp), topPad + chartH)
                fillPath.close()
                drawPath(
                    path = fillPath,
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            gold.copy(alpha = 0.40f),
                            gold.copy(alpha = 0.15f),
                            gold.copy(alpha = 0.02f)
                        )
                    )
                )
                drawPath(
                    path = linePath,
                    color = gold,
                    style = Stroke(width = 2.dp.toPx())
                )
            }

            points.forEach { point ->
                val selected = selectedPoint.value?.timestamp == point.timestamp
                drawCircle(
                    color = gold,
                    radius = if (selected) 4.5f.dp.toPx() else 3.dp.toPx(),
                    center = Offset(xFor(point.timestamp), yFor(point.spo2.toFloat()))
                )
            }
            // Drawn after the dots so the selection marker sits on top of them.
            selectedPoint.value?.let { point ->
                val sx = xFor(point.timestamp)
                val sy = yFor(point.spo2.toFloat())
                drawLine(
                    color = gold.copy(alpha = 0.7f),
                    start = Offset(sx, topPad),
                    end = Offset(sx, topPad + chartH),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f))
                )
                drawCircle(color = gold, radius = 4.5f.dp.toPx(), center = Offset(sx, sy))
            }
        }

        // The tooltip stays at the top-right corner instead of following the selected point.
        selectedPoint.value?.let { point ->
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(y = 6.dp)
                    .background(
                        color = LocalRingColors.current.tooltipBg.copy(alpha = 0.86f),
                        shape = RingRadius.sm
                    )
                    .padding(horizontal = 10.dp, vertical = 7.dp)
            ) {
                Text(
                    text = "${point.label}  ${point.spo2}%",
                    color = LocalRingColors.current.tooltipText,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
