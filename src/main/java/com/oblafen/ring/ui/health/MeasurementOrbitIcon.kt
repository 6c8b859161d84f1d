/*
 * Shows a measurement icon centered in a square box. While measuring, a faint full ring and a
 * brighter rotating arc are drawn behind the icon on a Canvas. An infinite transition drives the
 * arc's angle from 0 to 360 degrees and then restarts. The icon can be tinted with the same color
 * or left in its own colors.
 */
package com.oblafen.ring.ui.health

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 测量页中央图标：测量中时图标外圈有一段弧线匀速旋转（一圈 1800 ms），否则只显示图标。
 * tint 为 false 时图标保留原色。
 */
@Composable
fun MeasurementOrbitIcon(
    iconRes: Int,
    containerSize: Dp,
    isMeasuring: Boolean,
    iconColor: Color,
    contentDescription: String,
    testTag: String,
    tint: Boolean = true,
) {
    // The transition is created on every composition, even when not measuring, so the composable's
    // calls stay the same whatever the isMeasuring value. The test tag also serves as the
    // animation label.
    val transition = rememberInfiniteTransition(label = testTag)
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Restart),
        label = "orbit",
    )
    Box(
        modifier = Modifier.size(containerSize).testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        if (isMeasuring) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val strokeWidth = 4.dp.toPx()
                // The arc's box is inset by one stroke width on each side, and the track radius
                // subtracts one stroke width, so both lines stay inside the canvas. Example: a 100
                // px box at a density of 2.5 gives a 10 px stroke, an 80×80 arc box and a 40 px
                // ring radius.
                val arcSize = Size(size.width - strokeWidth * 2, size.height - strokeWidth * 2)
                drawCircle(
                    color = iconColor.copy(alpha = 0.16f),
                    radius = size.minDimension / 2f - strokeWidth,
                    style = Stroke(width = strokeWidth),
                )
                // The arc starts at the top (-90°) and sweeps 105°. The whole drawing turns by the
                // animated angle, so the arc orbits the ring.
                rotate(rotation) {
                    drawArc(
                        color = iconColor,
                        startAngle = -90f,
                        sweepAngle = 105f,
                        useCenter = false,
                        topLeft = Offset(strokeWidth, strokeWidth),
                        size = arcSize,
                        style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                    )
                }
            }
        }
        // The icon is drawn after the Canvas, so it sits above the ring. It is 55% of the
        // container, for example 44 dp inside 80 dp.
        Image(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            modifier = Modifier.size(containerSize * 0.55f),
            colorFilter = if (tint) ColorFilter.tint(iconColor) else null,
        )
    }
}
