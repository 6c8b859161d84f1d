package com.oblafen.ring.ui.health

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
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingSpacing

// The blood oxygen analysis card, which lays out its score gauge,
// its max and min metrics and its suggestion box.
@Composable
private fun BloodOxygenAnalysisCard(
    state: BloodOxygenAnalysisUiState,
    onClick: () -> Unit = {},
) {
    val scheme = LocalRingColors.current
    // One accent drives the title, gauge and both metrics, so they change together.
    val color = scheme.info
    AnalysisCard(onClick = onClick) {
        SectionTitle(
            title = stringResource(R.string.ai_detail_section_blood_oxygen),
            color = color,
        )
        Spacer(modifier = Modifier.height(RingSpacing.lg))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The gauge spans a half circle, so progress scales 180 degrees; a progress of 0.5
            // gives a 90-degree sweep. A null score shows "--" instead of a number.
            SemiCircleScoreGauge(
                score = state.score?.toString() ?: "--",
                label = stringResource(R.string.ai_detail_score_label),
                color = color,
                trackColor = scheme.info.copy(alpha = 0.55f),
                sweep = 180f * state.progress,
            )
            Spacer(modifier = Modifier.width(RingSpacing.lg))
            // Weight 1 lets the metric column take whatever width is left after the gauge and
            // spacer.
            Column(modifier = Modifier.weight(1f)) {
                MetricDetailItem(
                    label = stringResource(R.string.ai_detail_blood_oxygen_max_label),
                    value = localizeValue(state.maxText),
                    color = color,
                )
                Spacer(modifier = Modifier.height(RingSpacing.xs))
                MetricDetailItem(
                    label = stringResource(R.string.ai_detail_blood_oxygen_min_label),
                    value = localizeValue(state.minText),
                    color = color,
                )
            }
        }
        Spacer(modifier = Modifier.height(RingSpacing.md))
        // The suggestion box uses the divider tone rather than the accent.
        SuggestionBox(
            text = localizeAnalysisText(state.suggestionText),
            color = scheme.dividerGhost,
        )
    }
}
