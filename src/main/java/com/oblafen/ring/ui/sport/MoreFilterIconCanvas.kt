/*
 * Draws a gold filter icon from three horizontal strokes, 2dp thick, at 20%, 50% and 80% of the
 * height. Each stroke is shorter than the one above and centred, so the shape narrows downward.
 */
package com.oblafen.ring.ui.sport

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.oblafen.ring.ui.theme.gold

private object MoreFilterIconCanvas : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) = with(canvas) {
        val lineWidth = 2.dp.toPx()
        val width = size.width
        val topY = size.height * 0.2f
        val middleY = size.height * 0.5f
        val bottomY = size.height * 0.8f

        drawLine(
            color = gold,
            start = Offset(0f, topY),
            end = Offset(width, topY),
            strokeWidth = lineWidth
        )
        // The middle stroke spans 15% to 85% of the width, so on a 40px canvas it runs from 6px to
        // 34px.
        drawLine(
            color = gold,
            start = Offset(size.width * 0.15f, middleY),
            end = Offset(size.width * 0.85f, middleY),
            strokeWidth = lineWidth
        )
        // The narrowest stroke spans 35% to 65% of the width and is centred like the middle one.
        drawLine(
            color = gold,
            start = Offset(size.width * 0.35f, bottomY),
            end = Offset(size.width * 0.65f, bottomY),
            strokeWidth = lineWidth
        )
    }
}
