/*
 * Draws one clickable health-score card in Compose. It shows a header row with the title and
 * action label, the large score, a row of metric columns, an optional AI text block and a trailing
 * secondary label. The whole column shares a single click handler, so the two labels do not act as
 * separate buttons. Metric titles pass through metricLabel, which maps three known keys to
 * localized strings and shows any other key as it is.
 */
package com.oblafen.ring.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.oblafen.ring.R
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.RingSpacing

/** 健康评分卡：标题、分数、各项指标与 AI 解读，整卡可点击。 */
@Composable
fun HealthScoreCardView(
    card: HealthScoreCardData,
    actionLabel: String,
    secondaryActionLabel: String,
    onClick: () -> Unit,
) {
    // The theme colours come from a composition local, so the card follows whichever ring palette
    // the caller provides.
    val colors = LocalRingColors.current
    // clip comes before background and clickable, so both the fill and the ripple follow the
    // rounded shape; padding comes last, so the click area also covers the padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .background(colors.surface2)
            .clickable(onClick = onClick)
            .padding(RingSpacing.lg),
    ) {
        // SpaceBetween pushes the title to the start and the action label to the end of the row.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(card.title, color = colors.textSecondary, style = MaterialTheme.typography.labelLarge)
            Text(actionLabel, color = colors.accent, style = MaterialTheme.typography.labelMedium)
        }
        // A null score shows -- instead of a number.
        Text(
            text = card.score?.toString() ?: "--",
            color = colors.accent,
            style = MaterialTheme.typography.displaySmall,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(RingSpacing.sm))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Metrics are spread with SpaceBetween: a single metric sits at the start, and two sit
            // at opposite edges.
            card.metrics.forEach { metric ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(metric.value, color = colors.textPrimary, style = MaterialTheme.typography.titleMedium)
                    Text(metricLabel(metric.title), color = colors.textTertiary, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // The spacer sits inside let, so no gap is added when there is no insight.
        card.aiInsight?.let {
            Spacer(Modifier.height(RingSpacing.md))
            Text(it, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        // This spacer is always drawn, so the secondary label keeps its gap whether or not an
        // insight is shown.
        Spacer(Modifier.height(RingSpacing.sm))
        Text(secondaryActionLabel, color = colors.accent, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Unknown keys, such as steps, show the raw key text rather than a translated label.
 */
@Composable
private fun metricLabel(key: String): String = when (key) {
    "sleep" -> stringResource(R.string.ai_detail_section_sleep)
    "activity" -> stringResource(R.string.ai_detail_section_activity)
    "heart_rate" -> stringResource(R.string.ai_detail_section_heart_rate)
    else -> key
}
