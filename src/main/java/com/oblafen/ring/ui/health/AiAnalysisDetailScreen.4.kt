package com.oblafen.ring.ui.health

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.res.stringResource
import com.oblafen.ring.R
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.RingSpacing

// Health summary card: score gauge, five-heart rating, status and summary
// text, and a tinted box with the suggestion text.
@Composable
private fun HealthSummaryCard(state: HealthSummaryUiState) {
    val scheme = LocalRingColors.current
    // One color derived from the score tints the title, gauge, filled hearts and status text, so
    // all of them change together when the score changes.
    val healthColor = healthSummaryColor(state.score)
    AnalysisCard {
        SectionTitle(stringResource(R.string.ai_detail_health_summary_title), healthColor)
        Spacer(Modifier.height(RingSpacing.lg))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The gauge sweeps a half circle, so progress is scaled by 180 degrees: a progress of
            // 0.5 draws a 90-degree arc. A null score shows "--" instead of a number.
            SemiCircleScoreGauge(
                score = state.score?.toString() ?: "--",
                label = stringResource(R.string.ai_detail_score_label),
                color = healthColor,
                trackColor = healthColor,
                sweepAngle = state.progress * 180f,
            )
            Spacer(Modifier.width(RingSpacing.lg))
            // The weight lets the text column take whatever width remains after the gauge and
            // spacer.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Row(Modifier.padding(bottom = RingSpacing.sm), verticalAlignment = Alignment.Top) {
                    // Five hearts are always drawn. Those with an index below filledHearts take
                    // the health color: with 3, hearts 0 to 2 are colored and the last two stay
                    // grey.
                    repeat(5) { index ->
                        HealthHeartIcon(color = if (index < state.filledHearts) healthColor else scheme.borderMedium)
                        Spacer(Modifier.width(RingSpacing.xs))
                    }
                }
                Text(localizeStatus(state.statusText), style = MaterialTheme.typography.labelLarge, color = healthColor)
                Text(localizeAnalysisText(state.summaryText), style = MaterialTheme.typography.labelSmall, color = scheme.textTertiary)
            }
        }
        Spacer(Modifier.height(RingSpacing.md))
        // Clipping comes before the background so the tint follows the rounded corners, and
        // padding comes after it so the tint also fills the padded area.
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RingRadius.md)
                .background(scheme.tealSoft)
                .padding(RingSpacing.md),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(localizeAnalysisText(state.suggestionText), style = MaterialTheme.typography.labelSmall, color = scheme.textTertiary)
        }
    }
}
