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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.oblafen.ring.R
import com.oblafen.ring.core.common.UnitFormatter
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingSpacing

// Temperature analysis card: section title, score gauge, average, maximum and
// minimum readings, and the suggestion box.
@Composable
private fun TemperatureAnalysisCard(
    state: TemperatureAnalysisUiState,
    formatter: UnitFormatter,
    onClick: () -> Unit = {}
) {
    val colors = LocalRingColors.current
    // One color is used for the title, the gauge arc and all three readings so the card reads as
    // one metric.
    val temperatureColor = colors.accentLight

    AnalysisCard(onClick = onClick) {
        SectionTitle(
            stringResource(id = R.string.ai_detail_section_temperature),
            temperatureColor
        )
        Spacer(modifier = Modifier.height(RingSpacing.lg))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Sweep is progress times 180 degrees because the gauge is a half circle: a progress
            // of 0.5 draws 90 degrees and 1.0 fills the arc. A null score shows "--" instead of a
            // number.
            SemiCircleScoreGauge(
                score = state.score?.toString() ?: "--",
                label = stringResource(id = R.string.ai_detail_score_label),
                color = temperatureColor,
                trackColor = colors.accentLight.copy(alpha = 0.55f),
                sweepAngle = state.progress * 180f
            )
            Spacer(modifier = Modifier.width(RingSpacing.lg))
            // Weight 1f gives the readings column all the row width left after the gauge and
            // spacer.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                MetricDetailItem(
                    label = stringResource(id = R.string.ai_detail_temperature_avg_label),
                    value = localizeValue(state.averageText, formatter),
                    color = temperatureColor
                )
                Spacer(modifier = Modifier.height(RingSpacing.xs))
                MetricDetailItem(
                    label = stringResource(id = R.string.ai_detail_temperature_max_label),
                    value = localizeValue(state.maxText, formatter),
                    color = temperatureColor
                )
                Spacer(modifier = Modifier.height(RingSpacing.xs))
                MetricDetailItem(
                    label = stringResource(id = R.string.ai_detail_temperature_min_label),
                    value = localizeValue(state.minText, formatter),
                    color = temperatureColor
                )
            }
        }
        Spacer(modifier = Modifier.height(RingSpacing.md))
        // The suggestion box uses accentSoft rather than the metric color.
        SuggestionBox(
            text = localizeAnalysisText(state.suggestionText),
            color = colors.accentSoft
        )
    }
}
