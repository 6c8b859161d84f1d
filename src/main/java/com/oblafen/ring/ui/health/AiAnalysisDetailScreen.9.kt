package com.oblafen.ring.ui.health

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.RingSpacing

/**
 * The default empty onClick still leaves the card clickable, with ripple and focus.
 */
@Composable
private fun AnalysisCard(
    onClick: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    val scheme = LocalRingColors.current
    // Order matters: clip precedes background and clickable so the fill and ripple stay inside the
    // rounded shape, and padding comes last so the whole card, padding included, takes taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.xl)
            .background(scheme.surface2)
            .border(1.dp, scheme.dividerThick, RingRadius.xl)
            .clickable(onClick = onClick)
            .padding(RingSpacing.lg),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}
