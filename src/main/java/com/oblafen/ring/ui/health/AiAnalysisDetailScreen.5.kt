package com.oblafen.ring.ui.health

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.RingSpacing

// Sleep section of the AI analysis detail screen: a title, a score ring with its
// label, the duration and start metrics, and a suggestion box.
@Composable
private fun SleepAnalysisCard(
    uiState: SleepAnalysisUiState,
    onClick: () -> Unit = {},
) {
    val colors = LocalRingColors.current
    val sleepColor = colors.aiAccent
    // A null score shows "--" in the centre and leaves the ring empty.
    val scoreText = uiState.score?.toString() ?: "--"

    AnalysisCard(onClick = onClick) {
        SectionTitle(stringResource(R.string.ai_detail_section_sleep), sleepColor)
        Spacer(modifier = Modifier.height(RingSpacing.lg))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(80.dp)) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Stroke is centred on the arc path, so the arc is inset by half the stroke on
                    // each side to keep it inside the box. With 80dp and an 8dp stroke, the arc is
                    // 72dp square at (4dp, 4dp).
                    val strokeWidth = 8.dp.toPx()
                    val arcSize = Size(size.width - strokeWidth, size.height - strokeWidth)
                    val topLeft = Offset(strokeWidth / 2, strokeWidth / 2)
                    // Full-circle track drawn first so the score arc painted next sits on top of
                    // it.
                    drawArc(
                        color = colors.aiAccentSoft,
                        startAngle = -90f,
                        sweepAngle = 360f,
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                    )
                    // Sweep treats the score as a percentage of a full circle starting at twelve
                    // o'clock: a score of 75 gives 0.75 × 360 = 270 degrees. A null score draws no
                    // sweep, leaving only the track.
                    drawArc(
                        color = sleepColor,
                        startAngle = -90f,
                        sweepAngle = (uiState.score ?: 0) / 100f * 360f,
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                    )
                }
                // Overlay filling the same 80dp box so the score and label sit centred inside the
                // ring.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = scoreText,
                            color = colors.textPrimary,
                            style = MaterialTheme.typography.displaySmall,
                        )
                        Text(
                            text = stringResource(R.string.ai_detail_sleep_score_label),
                            color = colors.textTertiary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.width(RingSpacing.lg))
            // Weight gives the metrics column all width left after the ring and spacer.
            Column(modifier = Modifier.weight(1f)) {
                // Only the duration goes through localizeValue, using its default null formatter.
                // The start text is shown as given.
                MetricDetailItem(
                    stringResource(R.string.ai_detail_sleep_duration_label),
                    localizeValue(uiState.durationText),
                    sleepColor,
                )
                Spacer(modifier = Modifier.height(RingSpacing.sm))
                MetricDetailItem(
                    stringResource(R.string.ai_detail_sleep_start_label),
                    uiState.startText,
                    sleepColor,
                )
            }
        }
        Spacer(modifier = Modifier.height(RingSpacing.md))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RingRadius.md)
                .background(colors.aiAccentSoft)
                .padding(RingSpacing.sm),
        ) {
            Text(
                text = localizeAnalysisText(uiState.suggestionText),
                color = colors.textTertiary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
private fun SectionTitle(title: String, color: Color) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(RingSpacing.sm),
    ) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .size(width = 3.dp, height = 16.dp)
                .clip(RingRadius.sm)
                .background(color),
        )
        Text(
            text = title,
            color = LocalRingColors.current.textSecondary,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun MetricDetailItem(label: String, value: String, color: Color) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(RingSpacing.sm),
    ) {
        // The dot uses the accent at 60% alpha, so it reads lighter than the section's title bar.
        Box(
            modifier = Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(color.copy(alpha = 0.6f)),
        )
        Text(
            text = label,
            color = LocalRingColors.current.textTertiary,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            text = value,
            color = LocalRingColors.current.textPrimary,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun AnalysisCard(
    onClick: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters. Clip comes before background so the fill is rounded. Clickable comes
    // before padding so the padded area also takes taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .background(LocalRingColors.current.surfaceElevated)
            .clickable(onClick = onClick)
            .padding(RingSpacing.md),
        verticalArrangement = Arrangement.spacedBy(RingSpacing.md),
        content = content,
    )
}

/**
 * Each replace is a plain substring match, so a token is swapped wherever it occurs in the text.
 * With no formatter every token maps to itself and the text comes back unchanged.
 */
@Composable
private fun localizeValue(
    text: String,
    unitFormatter: com.oblafen.ring.core.preferences.UnitFormatter? = null,
): String = text
    .replace("bpm", unitFormatter?.heartRateUnit() ?: "bpm")
    .replace("次/分", unitFormatter?.heartRateUnit() ?: "次/分")
    .replace("ms", unitFormatter?.hrvUnit() ?: "ms")
    .replace("°C", unitFormatter?.temperatureUnit(-1) ?: "°C")

/**
 * Returns the text exactly as passed in.
 */
@Composable
private fun localizeAnalysisText(text: String): String {
    return text
}
