package com.oblafen.ring.ui.health

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import com.oblafen.ring.ui.theme.RingColorScheme

// Ring track plus a gradient arc, starting at the top, sized by the sleep progress
private fun sleepAnalysisCardDraw(
    colors: RingColorScheme,
    sleepColor: Color,
    uiState: SleepAnalysisUiState
): DrawScope.() -> Unit = {
            val centerX = size.width / 2f
            val centerY = size.height / 2f
            val radius = 35.dp.toPx()
            val strokeWidth = 8.dp.toPx()

            drawCircle(
                color = colors.dividerFaint,
                radius = radius,
                center = Offset(centerX, centerY),
                style = Stroke(width = strokeWidth)
            )

            val gradient = Brush.linearGradient(
                colors = listOf(colors.aiAccentLight, sleepColor)
            )
            val sweepAngle = uiState.progress * 360f
            drawArc(
                brush = gradient,
                startAngle = -90f,
                sweepAngle = sweepAngle,
                useCenter = false,
                topLeft = Offset(centerX - radius, centerY - radius),
                size = Size(radius * 2, radius * 2),
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
            )
        }
