package com.oblafen.ring.ui.health

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import com.oblafen.ring.ui.theme.DividerThin
import com.oblafen.ring.ui.theme.Gold
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.TextTertiary
import kotlin.math.abs

// Sleep metric line chart: a canvas that draws the axis labels, session bands,
// the value curve and point markers, plus a tooltip for the tapped point.
@Composable
private fun SleepMetricLineChart(
    points: List<SleepMetricPoint>,
    sessions: List<SleepSessionEntity>,
    startTime: Long,
    endTime: Long,
    axis: SleepMetricAxis,
    lineColor: androidx.compose.ui.graphics.Color,
    valueFormatter: (Int) -> String,
) {
    var selectedPoint by remember { mutableStateOf<SleepMetricPoint?>(null) }
    val formatter = rememberAppTimeFormatter()

    Box(Modifier.fillMaxSize()) {
        Canvas(
            Modifier
                .fillMaxSize()
                .pointerInput(points, startTime, endTime) {
                    // The detector restarts when points, startTime or endTime change, so the tap
                    // handler never maps taps against stale data.
                    detectTapGestures { tap ->
                        val left = 24.dp.toPx()
                        // These must match the canvas's left and width so a tap lands on the same
                        // x the point is drawn at; only x matters for picking, so the vertical
                        // margins are skipped.
                        val width = (size.width - left).coerceAtLeast(1f)
                        // Clamped to 1 so an empty window (endTime equal to startTime) cannot
                        // divide by zero.
                        val duration = (endTime - startTime).coerceAtLeast(1L).toFloat()
                        // Select the point whose x position is closest to the tap
                        selectedPoint = points.minByOrNull { point ->
                            val x = left + ((point.timestamp - startTime) / duration) * width
                            abs(x - tap.x)
                        }
                    }
                },
        ) {
            val left = 24.dp.toPx()
            val top = 7.dp.toPx()
            val bottom = 13.dp.toPx()
            val width = (size.width - left).coerceAtLeast(1f)
            val height = (size.height - top - bottom).coerceAtLeast(1f)
            val duration = (endTime - startTime).coerceAtLeast(1L).toFloat()
            // Clamped to 1 so an axis with max equal to min cannot divide by zero.
            val range = (axis.max - axis.min).coerceAtLeast(1).toFloat()

            fun valueToY(value: Int): Float {
                // Y grows downward, so axis.max maps to top; e.g. min 40, max 100, height 200, top
                // 7: value 70 gives 7 + 30/60 * 200 = 107.
                return top + ((axis.max - value) / range) * height
            }

            fun timeToX(time: Long): Float {
                return left + ((time - startTime) / duration) * width
            }

            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = TextTertiary.toArgb()
                textSize = 9.sp.toPx()
            }

            axis.labels.forEach { label ->
                val y = valueToY(label)
                drawLine(DividerThin.copy(alpha = 0.3f), Offset(left, y), Offset(size.width, y), strokeWidth = 0.5f)
                // Shifting the baseline down by a third of the text size roughly centres the label
                // on its grid line, inside the 24dp left margin.
                drawContext.canvas.nativeCanvas.drawText(label.toString(), 0f, y + paint.textSize / 3f, paint)
            }

            // Bands are drawn before the curve and markers so those stay on top.
            sessions.forEach { session ->
                val x1 = timeToX(session.startTime)
                val x2 = timeToX(session.endTime)
                drawRect(Gold.copy(alpha = 0.05f), Offset(x1, top), Size(x2 - x1, height))
            }

            val linePoints = points.map { point -> Offset(timeToX(point.timestamp), valueToY(point.value)) }
            if (linePoints.isNotEmpty()) {
                val path = Path().apply {
                    moveTo(linePoints.first().x, linePoints.first().y)
                    linePoints.forEach { lineTo(it.x, it.y) }
                }
                drawPath(path, lineColor, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            points.forEach { point ->
                val center = Offset(timeToX(point.timestamp), valueToY(point.value))
                // Matched by timestamp, so every point sharing the selected timestamp is enlarged.
                val radius = if (point.timestamp == selectedPoint?.timestamp) 4.5.dp.toPx() else 3.dp.toPx()
                drawCircle(lineColor, radius = radius, center = center)
            }
        }

        selectedPoint?.let { point ->
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .background(LocalRingColors.current.tooltipBg, RingRadius.sm)
                    .padding(8.dp),
            ) {
                Text(
                    "${formatter.formatTime(point.timestamp)}  ${valueFormatter(point.value)}",
                    color = LocalRingColors.current.tooltipText,
                    fontSize = 10.sp,
                )
            }
        }
    }
}
