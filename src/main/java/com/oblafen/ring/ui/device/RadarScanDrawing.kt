/*
 * Draws a gold radar emblem: an outline circle and, inside it, a flattened ellipse made of two
 * half arcs that share one bounding box, all scaled from the canvas size.
 */
package com.oblafen.ring.ui.device

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.oblafen.ring.ui.theme.gold

internal fun DrawScope.drawRadarScan() {
    val centerX = size.width / 2f
    val centerY = size.height / 2f
    // The shorter side sets the radius so the circle fits; on a 200x100 canvas it is 50, centred
    // at (100, 50).
    val radius = size.minDimension / 2f
    val stroke = 1.6.dp.toPx()

    drawCircle(
        color = gold,
        radius = radius,
        center = Offset(centerX, centerY),
        style = Stroke(width = stroke)
    )

    // The box is 1.4r wide and r tall and centred, so with r = 50 it is 70x50 from (65, 25); this
    // arc sweeps 0 to 180 degrees (lower half) and the next sweeps 180 to 360 (upper half).
    drawArc(
        color = gold,
        startAngle = 0f,
        sweepAngle = 180f,
        useCenter = false,
        topLeft = Offset(centerX - radius * 0.7f, centerY - radius * 0.5f),
        size = Size(radius * 1.4f, radius),
        style = Stroke(width = stroke)
    )

    drawArc(
        color = gold,
        startAngle = 180f,
        sweepAngle = 180f,
        useCenter = false,
        topLeft = Offset(centerX - radius * 0.7f, centerY - radius * 0.5f),
        size = Size(radius * 1.4f, radius),
        style = Stroke(width = stroke)
    )
}
