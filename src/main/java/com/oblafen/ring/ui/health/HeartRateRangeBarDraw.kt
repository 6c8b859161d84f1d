/*
 * Returns a DrawScope block that fills a triangle in the primary text color, sized to whatever
 * draw area it runs in.
 */
package com.oblafen.ring.ui.health

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

import com.oblafen.ring.ui.theme.RingColorScheme

// Downward-pointing triangle marker above the range bar
private fun heartRateRangeBarDraw(colors: RingColorScheme): DrawScope.() -> Unit = {
        val path = Path().apply {
            // The tip is at the bottom center, then both top corners, so the triangle spans the
            // full width.
            moveTo(size.width / 2f, size.height)
            lineTo(0f, 0f)
            lineTo(size.width, 0f)
            close()
        }
        drawPath(path, colors.textPrimary)
    }
