/*
 * Draws a blood-pressure line chart into a Compose DrawScope. It lays out a plot area with a left
 * inset for axis labels, then draws labeled gridlines, dashed reference lines at 120 and 80, the
 * systolic and diastolic series, and finally a marker for the selected point. Time maps linearly
 * across the width from startTime to endTime, and values map onto a fixed 40–180 scale. Both
 * mappings clamp, so out-of-range data sits on the edges. The selection is held in a shared
 * MutableState that this drawer only reads.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.ring.ui.theme.dividerThin
import com.oblafen.ring.ui.theme.gold
import com.oblafen.ring.ui.theme.infoBlue
import com.oblafen.ring.ui.theme.textTertiary

/**
 * Being a function type, an instance can be passed wherever a DrawScope lambda is expected.
 */
internal class BloodPressureChartDrawer(
    private val selectedPointState: MutableState<BloodPressureChartPoint?>,
    private val points: List<BloodPressureChartPoint>,
    private val startTime: Long,
    private val endTime: Long,
    private val yAxisLabels: List<Int>,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        val width = drawScope.size.width
        val height = drawScope.size.height
        // This 30.dp inset must match the one the touch handler uses, or taps resolve to the wrong
        // time.
        val left = drawScope.run { 30.dp.toPx() }
        val top = drawScope.run { 8.dp.toPx() }
        val bottom = drawScope.run { 12.dp.toPx() }
        // Clamping to at least 1 keeps the scale functions finite when the canvas is smaller than
        // its insets.
        val plotWidth = (width - left).coerceAtLeast(1f)
        val plotHeight = (height - top - bottom).coerceAtLeast(1f)
        val minValue = 40f
        val maxValue = 180f
        val valueRange = maxValue - minValue
        // If endTime equals startTime the denominator becomes 1, so points collapse to the left
        // edge instead of dividing by zero.
        val xDenominator = (endTime - startTime).toFloat().coerceAtLeast(1f)
        val axisTextPaint =
            android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG,
            ).apply {
                color = textTertiary.toArgb()
                textSize = drawScope.run { 9.sp.toPx() }
            }
        yAxisLabels.forEach { value ->
            val y = yFor(top, maxValue, minValue, valueRange, plotHeight, value.toFloat())
            drawScope.drawLine(dividerThin.copy(alpha = 0.3f), Offset(left, y), Offset(width, y), strokeWidth = 0.5f)
            // Adding a third of the text size lowers the baseline so the digits sit roughly
            // centered on their gridline.
            drawScope.drawContext.canvas.nativeCanvas.drawText(value.toString(), 0f, y + axisTextPaint.textSize / 3f, axisTextPaint)
        }
        // These are drawn before the series so the data paints over them, and each line takes the
        // color of its paired series.
        listOf(120f to gold, 80f to infoBlue).forEach { (threshold, thresholdColor) ->
            val y = yFor(top, maxValue, minValue, valueRange, plotHeight, threshold)
            drawScope.drawLine(
                thresholdColor.copy(alpha = 0.38f),
                Offset(left, y),
                Offset(width, y),
                strokeWidth = drawScope.run { 1.dp.toPx() },
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)),
            )
        }
        // Systolic is solid and filled, and diastolic is dashed and unfilled; diastolic is drawn
        // second, so it lies on top where they cross.
        drawSeries(points, top, plotHeight, drawScope, left, startTime, xDenominator, plotWidth, maxValue, minValue, valueRange, selectedPointState, BloodPressureChartPoint::systolic, gold, false, true)
        drawSeries(points, top, plotHeight, drawScope, left, startTime, xDenominator, plotWidth, maxValue, minValue, valueRange, selectedPointState, BloodPressureChartPoint::diastolic, infoBlue, true, false)
        selectedPointState.value?.let { point ->
            val x = xFor(left, startTime, xDenominator, plotWidth, point.timestamp)
            drawScope.drawLine(
                gold.copy(alpha = 0.7f),
                Offset(x, top),
                Offset(x, top + plotHeight),
                strokeWidth = drawScope.run { 1.dp.toPx() },
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f)),
            )
        }
    }

    /**
     * Time fraction clamped to 0..1: a timestamp halfway between startTime and endTime lands at
     * plotLeft + plotWidth / 2.
     */
    private fun xFor(plotLeft: Float, startTime: Long, xDenominator: Float, plotWidth: Float, timestamp: Long): Float =
        plotLeft + ((timestamp - startTime).toFloat() / xDenominator).coerceIn(0f, 1f) * plotWidth

    /**
     * Inverted so larger values sit higher: 110 gives (180 - 110) / 140 = 0.5, halfway down, while
     * 200 clamps to 180 at plotTop.
     */
    private fun yFor(plotTop: Float, maxValue: Float, minValue: Float, valueRange: Float, plotHeight: Float, value: Float): Float =
        plotTop + ((maxValue - value.coerceIn(minValue, maxValue)) / valueRange) * plotHeight

    /** 以各段中点为终点的二次贝塞尔曲线平滑连线，可选渐变填充，并为每个点画圆点 */
    private fun drawSeries(
        points: List<BloodPressureChartPoint>,
        plotTop: Float,
        plotHeight: Float,
        drawScope: DrawScope,
        plotLeft: Float,
        startTime: Long,
        xDenominator: Float,
        plotWidth: Float,
        maxValue: Float,
        minValue: Float,
        valueRange: Float,
        selectedPointState: MutableState<BloodPressureChartPoint?>,
        valueOf: (BloodPressureChartPoint) -> Int,
        color: Color,
        dashed: Boolean,
        fill: Boolean,
    ) {
        // With fewer than two points no line or fill is drawn, only the dots below.
        if (points.size >= 2) {
            val linePath = Path()
            val fillPath = Path()
            val first = points.first()
            val firstX = xFor(plotLeft, startTime, xDenominator, plotWidth, first.timestamp)
            val firstY = yFor(plotTop, maxValue, minValue, valueRange, plotHeight, valueOf(first).toFloat())
            linePath.moveTo(firstX, firstY)
            if (fill) {
                // Starting on the baseline lets the later close enclose the area under the curve.
                fillPath.moveTo(firstX, plotTop + plotHeight)
                fillPath.lineTo(firstX, firstY)
            }
            for (i in 1 until points.size) {
                val previous = points[i - 1]
                val current = points[i]
                val previousX = xFor(plotLeft, startTime, xDenominator, plotWidth, previous.timestamp)
                val previousY = yFor(plotTop, maxValue, minValue, valueRange, plotHeight, valueOf(previous).toFloat())
                val currentX = xFor(plotLeft, startTime, xDenominator, plotWidth, current.timestamp)
                val currentY = yFor(plotTop, maxValue, minValue, valueRange, plotHeight, valueOf(current).toFloat())
                val midX = (previousX + currentX) / 2f
                val midY = (previousY + currentY) / 2f
                // The previous point is the control point and the midpoint is the end, so the
                // curve passes through midpoints and touches only the first and last points;
                // interior dots sit near the line.
                linePath.quadraticBezierTo(previousX, previousY, midX, midY)
                if (fill) {
                    fillPath.quadraticBezierTo(previousX, previousY, midX, midY)
                }
                // The final half segment is straight so the path ends exactly on the last point.
                if (i == points.size - 1) {
                    linePath.lineTo(currentX, currentY)
                    if (fill) {
                        fillPath.lineTo(currentX, currentY)
                    }
                }
            }
            if (fill) {
                fillPath.lineTo(xFor(plotLeft, startTime, xDenominator, plotWidth, points.last().timestamp), plotTop + plotHeight)
                fillPath.close()
                drawScope.drawPath(
                    fillPath,
                    Brush.verticalGradient(listOf(color.copy(alpha = 0.18f), color.copy(alpha = 0f))),
                )
            }
            val stroke =
                Stroke(
                    width = if (dashed) drawScope.run { 1.5.dp.toPx() } else drawScope.run { 2.dp.toPx() },
                    pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(8f, 6f)) else null,
                )
            drawScope.drawPath(linePath, color, style = stroke)
        }
        // A dot is drawn even for a lone point. The dot matching the selected timestamp grows from
        // 3dp to 4dp in both series, since they share one list.
        points.forEach { point ->
            val selected = selectedPointState.value
            drawScope.drawCircle(
                color,
                radius = drawScope.run { (if (selected != null && selected.timestamp == point.timestamp) 4 else 3).dp.toPx() },
                center = Offset(
                    xFor(plotLeft, startTime, xDenominator, plotWidth, point.timestamp),
                    yFor(plotTop, maxValue, minValue, valueRange, plotHeight, valueOf(point).toFloat()),
                ),
            )
        }
    }
}
