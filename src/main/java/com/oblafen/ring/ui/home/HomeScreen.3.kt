package com.oblafen.ring.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.RingSpacing

/**
 * Card summarising a night's sleep. Score, duration and detail arrive as ready-formatted strings
 * and are shown exactly as given. The entire card is a single tap target that calls onClick.
 */
@Composable
private fun SleepSummaryCard(score: String, duration: String, detail: String, onClick: () -> Unit) {
    val pc = LocalRingColors.current
    // Order matters here. Clip comes before background so the fill takes the rounded shape, and
    // clickable follows clip so the ripple stays inside it. Padding is applied last, so the whole
    // card, padding included, is the touch target.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .background(pc.surface2)
            .border(1.dp, pc.dividerThin, RingRadius.lg)
            .clickable(onClick = onClick)
            .padding(horizontal = RingSpacing.lg, vertical = RingSpacing.md),
    ) {
        Column {
            // SpaceBetween keeps the icon and title at the start and pushes the score badge to the
            // far end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The content description is null because the icon is decorative; the title
                    // text beside it carries the meaning.
                    Image(
                        painterResource(R.drawable.ic_moon),
                        null,
                        modifier = Modifier.size(16.dp),
                        colorFilter = ColorFilter.tint(pc.accent),
                    )
                    Spacer(Modifier.width(RingSpacing.sm))
                    Text(
                        stringResource(R.string.home_sleep_title),
                        color = pc.textPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Circular badge showing the sleep score
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RingRadius.pill)
                        .border(2.dp, pc.accentBorderMedium, RingRadius.pill),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        score,
                        color = pc.accent,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
            Spacer(Modifier.height(RingSpacing.sm))
            Text(
                duration,
                color = pc.textPrimary,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(RingSpacing.xs))
            Text(
                detail,
                color = pc.textTertiary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
