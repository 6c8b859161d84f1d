package com.oblafen.ring.ui.health

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.oblafen.ring.R
import com.oblafen.ring.core.common.UnitFormatter
import com.oblafen.ring.ui.theme.RingSpacing
import com.oblafen.ring.ui.theme.localRingColors

/**
 * Card for the activity analysis: a half-circle score gauge, distance, steps and calories, then
 * the suggestion text.
 */
@Composable
private fun ActivityAnalysisCard(
    state: ActivityAnalysisUiState,
    formatter: UnitFormatter,
) {
    val palette = localRingColors.current
    AnalysisCard {
        SectionTitle(stringResource(R.string.ai_detail_section_activity), palette.accent)
        Spacer(Modifier.height(RingSpacing.lg))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null score shows "--" in place of a number. A progress of 0.5 sweeps 90 degrees.
            SemiCircleScoreGauge(
                value = state.score?.toString() ?: "--",
                label = stringResource(R.string.ai_detail_activity_score_label),
                color = palette.accent,
                gradientStart = palette.accentGradientStart,
                // The gauge spans a half circle, so full progress sweeps 180 degrees.
                sweep = 180f * state.progress,
            )
            Spacer(Modifier.width(RingSpacing.lg))
            // Weight 1f lets the metric column take the row width left after the gauge and spacer.
            Column(modifier = Modifier.weight(1f)) {
                // Only the distance text is localized with the unit formatter; steps and calories
                // go through localizeValue without it.
                MetricDetailItem(
                    stringResource(R.string.ai_detail_activity_distance_label),
                    localizeValue(state.distanceText, formatter),
                    palette.accent,
                )
                Spacer(Modifier.height(RingSpacing.xs))
                MetricDetailItem(
                    stringResource(R.string.ai_detail_activity_steps_label),
                    localizeValue(state.stepsText),
                    palette.accent,
                )
                Spacer(Modifier.height(RingSpacing.xs))
                MetricDetailItem(
                    stringResource(R.string.ai_detail_activity_calories_label),
                    localizeValue(state.caloriesText),
                    palette.accent,
                )
            }
        }
        Spacer(Modifier.height(RingSpacing.md))
        SuggestionBox(localizeAnalysisText(state.suggestionText), palette.accentSoft)
    }
}
