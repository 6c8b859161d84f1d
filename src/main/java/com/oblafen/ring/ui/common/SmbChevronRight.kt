/*
 * Draws a small right-pointing chevron on a fixed 14 dp canvas in the theme's tertiary text
 * colour.
 */
package com.oblafen.ring.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import com.oblafen.ring.ui.theme.LocalRingColors

/** 列表行末尾的右箭头。 */
@Composable
fun SmbChevronRight() {
    val scheme = LocalRingColors.current
    Canvas(Modifier.size(14.dp)) {
        // Stroke width scales with the canvas, so a 14 dp square gives about 1.96 dp.
        val width = size.minDimension * 0.14f
        // The two strokes meet at the right middle point and form a ">" with round caps.
        drawLine(scheme.textTertiary, Offset(size.width * 0.36f, size.height * 0.24f), Offset(size.width * 0.64f, size.height * 0.50f), width, cap = StrokeCap.Round)
        drawLine(scheme.textTertiary, Offset(size.width * 0.64f, size.height * 0.50f), Offset(size.width * 0.36f, size.height * 0.76f), width, cap = StrokeCap.Round)
    }
}
