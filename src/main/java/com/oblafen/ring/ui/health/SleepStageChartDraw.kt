/*
 * Draws the sleep-stage chart onto a Compose DrawScope as a function object, in three passes: a
 * dashed horizontal grid, colored stage rectangles, then an optional tooltip marker. Stage start
 * and end times map linearly from the chartStartTime to chartEndTime window onto the canvas width.
 * Each stage type gets its vertical band from stageYRange and its color from stageColor. The
 * tooltip position comes from a MutableState shared with ClearSleepTooltip, which sets it to null
 * to hide the marker.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import com.oblafen.ring.data.local.entity.SleepStageEntity
import com.oblafen.ring.ui.theme.dividerThin
import com.oblafen.ring.ui.theme.gold

/**
 * 睡眠分期图 Canvas 绘制：稀疏虚线网格 + 四层彩色矩形块 + tooltip 金色指示线/节点。
 */
@Suppress("LongParameterList")
internal class SleepStageChartDraw(
    private val chartEndTime: Long,
    private val chartStartTime: Long,
    private val sortedStages: List<SleepStageEntity>,
    private val deepColor: Color,
    private val lightColor: Color,
    private val remColor: Color,
    private val awakeColor: Color,
    private val tooltipState: MutableState<TooltipInfo?>,
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val w = canvas.size.width
        val h = canvas.size.height
        // A zero or negative window is raised to 1, so the x mapping below never divides by zero.
        val timeRange = (chartEndTime - chartStartTime).toDouble().coerceAtLeast(1.0)

        val gridLines = 4
        val gridSpacing = h / gridLines
        // Draws five lines bounding four bands; with h = 200 they fall at y = 0, 50, 100, 150 and
        // 200.
        for (g in 0 until gridLines + 1) {
            val y = g * gridSpacing
            canvas.drawLine(
                color = dividerThin.copy(alpha = 0.2f),
                start = Offset(0f, y),
                end = Offset(w, y),
                strokeWidth = 0.5f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)),
            )
        }

        val stagesByType = sortedStages.groupBy { it.stageType }
        // Only stage types 0 to 3 are drawn, in that order, so a later type paints over an earlier
        // one wherever their bands overlap; any other stageType is ignored.
        for (s in listOf(0, 1, 2, 3)) {
            val list = stagesByType[s] ?: emptyList()
            if (list.isEmpty()) continue
            val (yStart, yHeight) = stageYRange(s, h)
            // A type whose band has no height is skipped.
            if (yHeight <= 0f) continue
            val color = stageColor(deepColor, lightColor, remColor, awakeColor, s)
            for (item in list) {
                // Example: window 0 to 8000 ms with w = 400 maps a stage from 2000 to 3000 onto x
                // = 100 to 150.
                val rectLeft = ((item.startTime - chartStartTime) / timeRange * w).toFloat()
                val rectRight = ((item.endTime - chartStartTime) / timeRange * w).toFloat()
                // Stages lying wholly outside the canvas are skipped; ones that only partly
                // overlap it are clipped to 0 to w next.
                if (rectRight < 0f || rectLeft > w) continue
                val left = rectLeft.coerceIn(0f, w)
                val right = rectRight.coerceIn(0f, w)
                // A minimum width of 1 px keeps very short or clipped stages visible.
                canvas.drawRect(
                    color = color,
                    topLeft = Offset(left, yStart),
                    size = Size((right - left).coerceAtLeast(1f), yHeight),
                )
            }
        }

        val ti = tooltipState.value
        if (ti != null) {
            // Both tooltip coordinates are clamped so the line and node always land on the canvas.
            val cx = ti.x.coerceIn(0f, w)
            canvas.drawLine(
                color = gold.copy(alpha = 0.75f),
                start = Offset(cx, 0f),
                end = Offset(cx, h),
                strokeWidth = with(canvas) { Dp(1.5f).toPx() },
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f)),
            )
            val nr = with(canvas) { Dp(3.5f).toPx() }
            canvas.drawCircle(color = gold, radius = nr, center = Offset(cx, ti.y.coerceIn(0f, h)))
        }
    }
}
