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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.RingSpacing
import com.oblafen.ring.ui.theme.localRingColors
import java.util.Locale

// Clickable card with steps, distance and calories, plus a progress bar toward the step goal.
@Composable
private fun ActivitySummaryCard(
    steps: Int,
    stepGoal: Int,
    distanceValue: String,
    distanceUnit: String,
    calories: Int,
    onClick: () -> Unit,
) {
    val scheme = localRingColors.current
    // Clamped to 0..1 so the bar and percentage stop at full once the goal is passed. For example,
    // 7,500 of 10,000 steps gives 0.75, and 12,000 steps gives 1.
    val progress = (steps.toFloat() / stepGoal.toFloat()).coerceIn(0f, 1f)
    // Truncates rather than rounds, so 0.999 shows 99% and 100% appears only when the goal is
    // reached.
    val percent = (progress * 100).toInt()
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .background(scheme.surface2)
            .border(1.dp, scheme.dividerThin, RingRadius.lg)
            .clickable(onClick = onClick)
            .padding(horizontal = RingSpacing.lg, vertical = RingSpacing.md),
    ) {
        Column {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // No content description, because the title text beside the icon already
                    // carries the meaning.
                    Image(
                        painter = painterResource(R.drawable.ic_steps),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        colorFilter = ColorFilter.tint(scheme.accent),
                    )
                    Spacer(Modifier.width(RingSpacing.sm))
                    Text(
                        text = stringResource(R.string.home_activity_title),
                        style = MaterialTheme.typography.bodyMedium,
                        color = scheme.textPrimary,
                    )
                }
            }

            Spacer(Modifier.height(RingSpacing.sm))

            // Equal weights give each of the three metrics a third of the width, whatever their
            // text length.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(RingSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Grouping separators follow the device locale. For example, 12345 becomes
                // "12,345" in English but may use a dot or a space elsewhere.
                ActivityMetric(
                    value = String.format(Locale.getDefault(), "%,d", steps),
                    label = stringResource(R.string.home_activity_steps),
                    modifier = Modifier.weight(1f),
                )
                // Distance comes in already formatted, and its unit is shown as the label, so unit
                // conversion happens in the caller.
                ActivityMetric(
                    value = distanceValue,
                    label = distanceUnit,
                    modifier = Modifier.weight(1f),
                )
                ActivityMetric(
                    value = calories.toString(),
                    label = stringResource(R.string.home_activity_calories_kcal),
                    modifier = Modifier.weight(1f),
                )
            }

            Spacer(Modifier.height(RingSpacing.md))
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .clip(RingRadius.pill)
                    .background(scheme.dividerThin),
            ) {
                // The fill reuses the track's height and pill clip so it sits exactly inside it.
                // Its width fraction is the clamped progress, so it never overflows the track.
                Box(
                    Modifier
                        .fillMaxWidth(progress)
                        .height(3.dp)
                        .clip(RingRadius.pill)
                        .background(
                            Brush.linearGradient(
                                listOf(scheme.accentMid, scheme.accent),
                            ),
                        ),
                )
            }

            Spacer(Modifier.height(RingSpacing.xs))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = stringResource(R.string.home_activity_goal_format, stepGoal),
                    style = MaterialTheme.typography.labelSmall,
                    color = scheme.textTertiary,
                )
                Text(
                    text = "$percent%",
                    style = MaterialTheme.typography.labelSmall,
                    color = scheme.accent,
                )
            }
        }
    }
}
