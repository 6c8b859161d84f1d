package com.oblafen.ring.ui.health

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.RingSpacing
import kotlin.ranges.coerceIn

/** Convert a heart-rate bpm value to a 0..1 range bar position; higher bpm maps to a lower position. */
private fun heartRateRangeProgress(bpm: Int): Float = when {
    // Bands share the bar: 101+ bpm takes 0..0.2, with 120 and above pinned at 0; for example 110
    // gives 10 / 20 * 0.2 = 0.1.
    bpm >= 101 -> ((120 - bpm.coerceAtMost(120)) / 20f * 0.2f).coerceIn(0f, 0.2f)
    // 60..100 bpm spans 0.2..0.7 (80 gives 0.45); the else band maps 59 down to 40 onto 0.7..1,
    // and anything under 40 pins at 1. 100 and 101 land at 0.2 and 0.19, so the bar stays
    // continuous.
    bpm >= 60 -> ((100 - bpm.coerceAtLeast(60)) / 40f * 0.5f + 0.2f).coerceIn(0.2f, 0.7f)
    else -> ((60 - bpm.coerceAtLeast(40)) / 20f * 0.3f + 0.7f).coerceIn(0.7f, 1f)
}

/** Clamp a Dp value between the given bounds. */
private fun Dp.coerceIn(minimumValue: Dp, maximumValue: Dp): Dp =
    Dp(value.coerceIn(minimumValue.value, maximumValue.value))

@Composable
private fun SuggestionBox(text: String, bgColor: Color) {
    val c = LocalRingColors.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.md)
            .background(bgColor)
            .padding(RingSpacing.sm),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(text, color = c.textTertiary, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun SectionTitle(title: String, color: Color) {
    val c = LocalRingColors.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A fixed 4 x 16 dp bar in the section colour marks the title.
        Box(Modifier.width(4.dp).height(16.dp).clip(RingRadius.xs).background(color))
        Spacer(Modifier.width(RingSpacing.sm))
        Text(title, color = c.textPrimary, style = MaterialTheme.typography.titleMedium)
    }
}
