/*
 * Draws a full-width row with a previous button, the date label and a next button, for stepping
 * between days. The caller owns the date and decides where stepping stops. DateSwiper only
 * forwards taps and passes each enable flag to DateSwipeButton, which dims itself and ignores
 * clicks while disabled.
 */
package com.oblafen.ring.ui.health

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.dividerThin
import com.oblafen.ring.ui.theme.surface2
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textSecondary

@Composable
fun DateSwiper(
    dateText: String,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    canGoPrev: Boolean = true,
    canGoNext: Boolean = true,
) {
    // With exactly three children, SpaceBetween pins the two buttons to the edges and leaves the
    // label centred between them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DateSwipeButton(text = "‹", enabled = canGoPrev, onClick = onPrev)
        Text(
            text = dateText,
            style = MaterialTheme.typography.labelLarge,
            color = textPrimary,
        )
        DateSwipeButton(text = "›", enabled = canGoNext, onClick = onNext)
    }
}

@Composable
private fun DateSwipeButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Clip comes before background so the fill takes the pill shape. When disabled, the background
    // fades to 45%, the border to 50% and the glyph to 38% opacity. clickable(enabled = false)
    // drops taps, so onClick never runs while the button is dimmed.
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(RingRadius.pill)
            .background(surface2.copy(alpha = if (enabled) 1f else 0.45f))
            .border(
                width = 1.dp,
                color = dividerThin.copy(alpha = if (enabled) 1f else 0.5f),
                shape = RingRadius.pill,
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A lineHeight equal to fontSize keeps the glyph from adding extra line spacing inside the
        // 28 dp circle.
        Text(
            text = text,
            color = textSecondary.copy(alpha = if (enabled) 1f else 0.38f),
            fontSize = 18.sp,
            lineHeight = 18.sp,
        )
    }
}
