package com.oblafen.ring.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.ui.HomeAiHealthAnalysisUiState
import com.oblafen.ring.ui.HomeDeviceStatus
import com.oblafen.ring.ui.common.HealthScoreCardData
import com.oblafen.ring.ui.common.HealthScoreCardView
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.RingSpacing

/**
 * One centered line: connection status, battery text, then the optional last sync time, with thin
 * dividers between groups.
 */
@Composable
private fun DeviceStatusRow(
    status: HomeDeviceStatus,
    batteryText: String,
    lastSyncText: String?,
) {
    val scheme = LocalRingColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 6dp dot: success color when online, tertiary otherwise, matching the label beside
            // it.
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .clip(RingRadius.pill)
                    .background(
                        if (status.isOnline) scheme.success else scheme.textTertiary
                    ),
            )
            Spacer(modifier = Modifier.width(RingSpacing.xs))
            Text(
                text = stringResource(labelRes(status)),
                style = MaterialTheme.typography.labelSmall,
                color = scheme.textTertiary,
            )
        }
        Spacer(modifier = Modifier.width(RingSpacing.sm))
        Box(
            modifier = Modifier
                .width(1.dp)
                .height(10.dp)
                .background(scheme.dividerThick),
        )
        Spacer(modifier = Modifier.width(RingSpacing.sm))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_battery),
                contentDescription = stringResource(id = R.string.home_battery_content_description),
                colorFilter = ColorFilter.tint(color = scheme.accent),
                modifier = Modifier.size(14.dp),
            )
            Spacer(modifier = Modifier.width(RingSpacing.xs))
            Text(
                text = batteryText,
                style = MaterialTheme.typography.labelSmall,
                color = scheme.accent,
            )
        }
        // The divider belongs with the sync text, so a missing sync time leaves no stray divider
        // after the battery.
        if (lastSyncText != null) {
            Spacer(modifier = Modifier.width(RingSpacing.sm))
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .height(10.dp)
                    .background(scheme.dividerThick),
            )
            Spacer(modifier = Modifier.width(RingSpacing.sm))
            // The weight with fill = false lets this text shrink and ellipsize on one line when
            // space runs out, without claiming spare width, so the centered group stays centered.
            Text(
                text = lastSyncText,
                style = MaterialTheme.typography.labelSmall,
                color = scheme.textTertiary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
        }
    }
}

/**
 * The insight line comes from the AI suggestion, then the summary, then a fixed fallback.
 */
@Composable
private fun HomeAiHealthSummaryCard(
    state: HomeAiHealthAnalysisUiState,
    onClick: () -> Unit,
) {
    HealthScoreCardView(
        card = HealthScoreCardData(
            title = stringResource(id = R.string.home_ai_score_title),
            score = state.score,
            metrics = state.metrics,
            insight = buildHomeAiInsight(state),
        ),
        actionLabel = stringResource(id = R.string.home_ai_report_title),
        secondaryActionLabel = stringResource(id = R.string.home_ai_action_full_report),
        onClick = onClick,
    )
}

/**
 * Composable only because it reads string resources; the result is recomputed on each
 * recomposition.
 */
@Composable
private fun buildHomeAiInsight(state: HomeAiHealthAnalysisUiState): String {
    val fallback = stringResource(id = R.string.home_ai_insight_fallback)
    val insightPrefix = stringResource(id = R.string.home_ai_insight_prefix)
    // A null result means the text is not usable and the next source is tried.
    val aiSuggestion = validHomeAiInsightText(state.suggestionText)
    // The summary text is only looked at when there is no usable suggestion.
    val insight = aiSuggestion ?: validHomeAiInsightText(state.summaryText) ?: fallback
    // Text that already starts with the prefix is used unchanged; anything else, the fallback
    // included, is passed into the format string.
    return if (insight.startsWith(insightPrefix)) {
        insight
    } else {
        stringResource(id = R.string.home_ai_insight_format, insight)
    }
}
