/*
 * Draws a horizontal divider as a full-width box filled with a background color, with an optional
 * start indent and adjustable thickness and color.
 */
package com.oblafen.ring.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.oblafen.ring.ui.theme.LocalRingColors

/** 页面内常规分割线，支持缩进和自定义线宽。 */
@Composable
fun RingDivider(
    modifier: Modifier = Modifier,
    indent: Dp = 0.dp,
    thickness: Dp = 0.5.dp,
    color: Color = LocalRingColors.current.dividerThin,
) {
    // Start padding comes before the background in the chain, so the indent area stays uncolored.
    // For example, an indent of 16.dp leaves the first 16 dp of the row blank before the line
    // begins.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = indent)
            .height(thickness)
            .background(color),
    )
}
