package com.oblafen.ring.ui.health

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.ui.theme.RingRadius

// Draws a small icon panel: a clipped, colored background box holding a tinted drawable icon.
@Composable
private fun MetricIconPanel(
    drawableId: Int,
    tint: Color,
    background: Color
) {
    // Clip comes before background so the fill stays inside the RingRadius.xl shape; reversing
    // them would paint square corners. The 44dp icon centered in 80dp leaves 18dp on each side.
    Box(
        modifier = Modifier
            .size(80.dp)
            .clip(RingRadius.xl)
            .background(background),
        contentAlignment = Alignment.Center
    ) {
        // The null description makes screen readers skip the icon, and the tint replaces the
        // drawable's own colors.
        Image(
            painter = painterResource(drawableId),
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            colorFilter = ColorFilter.tint(tint)
        )
    }
}
