package com.oblafen.ring.ui.health

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingSpacing

@Composable
private fun HeartRateAnalysisCard(state: HeartRateAnalysisUiState, onClick: () -> Unit = {}) {
    val accent = LocalRingColors.current
    val heartColor = accent.warning
    AnalysisCard(onClick = onClick) {
        SectionTitle(stringResource(R.string.ai_detail_section_heart_rate), heartColor)
        Spacer(Modifier.height(RingSpacing.lg))

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, modifier = Modifier) {
            SemiCircleScoreGauge(
                value = state.score?.toString() ?: "--",
                label = stringResource(R.string.ai_detail_score_label),
                color = heartColor,
                trackColor = accent.warning.copy(alpha = 0.55f),
                sweep = state.progress * 180f
            )

            Spacer(Modifier.width(RingSpacing.lg))

            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                MetricDetailItem(stringResource(R.string.ai_detail_heart_rate_avg_label), state.averageText.localizeValue(), heartColor)
                Spacer(Modifier.height(RingSpacing.xs))
                MetricDetailItem(stringResource(R.string.ai_detail_heart_rate_max_label), state.maxText.localizeValue(), heartColor)
                Spacer(Modifier.height(RingSpacing.xs))
                MetricDetailItem(stringResource(R.string.ai_detail_heart_rate_min_label), state.minText.localizeValue(), heartColor)
            }
        }

        Spacer(Modifier.height(RingSpacing.md))
        HeartRateRangeBar(state.averageBpm)
        Spacer(Modifier.height(RingSpacing.md))
        SuggestionBox(state.suggestionText.localizeAnalysisText(), accent.dividerGhost)
    }
}

@Composable
private fun HeartRateRangeBar(averageBpm: Int?) {
    val accent = LocalRingColors.current
    val labels = listOf("35", "65", "100", "125", "155", "185", "215", "245")
    Column(verticalArrangement = Arrangement.spacedBy(RingSpacing.sm)) {
        // A 5.dp corner on a 10.dp height rounds the ends fully, and the clip also trims the
        // colored segments drawn inside.
        Box(modifier = Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp)).background(accent.dividerGhost)) {
            Canvas(modifier = Modifier.matchParentSize()) {
                // Splits the width into 7 equal segments, so x(7) is the full width. Only the
                // first five are painted; the last two show the background.
                fun x(index: Int) = size.width * index / 7f
                drawRect(accent.warning, Offset(0f, 0f), Size(x(1), size.height))
                drawRect(accent.success, Offset(x(1), 0f), Size(x(2) - x(1), size.height))
                drawRect(accent.gold, Offset(x(2), 0f), Size(x(3) - x(2), size.height))
                drawRect(accent.warning, Offset(x(3), 0f), Size(x(4) - x(3), size.height))
                drawRect(accent.danger, Offset(x(4), 0f), Size(x(5) - x(4), size.height))
                // A null average draws no marker. Example: 100 bpm gives (100 - 30) / 220 ≈ 0.32
                // of the width; 30 or below sits at the left end, 250 or above at the right.
                averageBpm?.let { heart ->
                    // Map the average bpm onto the bar width, clamped to its ends
                    val indicatorX = (x(0) + (x(7) - x(0)) * ((heart - 30f) / 220f).coerceIn(0f, 1f)).coerceIn(x(0), x(7))
                    drawCircle(color = Color.White, radius = size.height * 0.42f, center = Offset(indicatorX, size.height / 2f))
                    // Drawn after the white fill with the same radius, so the grey ring outlines
                    // it.
                    drawCircle(color = Color(0xFF8C8C8C), radius = size.height * 0.42f, center = Offset(indicatorX, size.height / 2f), style = Stroke(width = 2f))
                }
            }
        }
        // SpaceBetween pins the first and last of the 8 labels to the bar ends, one per segment
        // boundary.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            labels.forEach { Text(it, color = accent.textTertiary, style = MaterialTheme.typography.labelMedium) }
        }
    }
}
