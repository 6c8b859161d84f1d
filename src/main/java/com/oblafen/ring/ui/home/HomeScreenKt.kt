/*
 * Provides the home screen's Compose building blocks: a brand header with a device dot, a device
 * status strip, an AI health summary card, a single activity metric, and a pull-to-refresh
 * spinner, plus two plain helpers. Every drawable piece reads its colours from LocalRingColors, so
 * they follow whatever palette the surrounding theme provides. The AI card runs its state through
 * buildHomeAiInsight, which picks a suggestion, a summary or a fallback text and then adds the
 * insight prefix if it is missing. parseStepGoal turns free-form goal text into a positive step
 * count, and labelRes maps each device status to its label resource.
 */
package com.oblafen.ring.ui.home

import androidx.annotation.StringRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.oblafen.ring.R
import com.oblafen.ring.ui.HomeAiHealthAnalysisUiState
import com.oblafen.ring.ui.HomeDeviceStatus
import com.oblafen.ring.ui.common.HealthScoreCardData
import com.oblafen.ring.ui.common.HealthScoreCardView
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.RingSpacing
import kotlinx.coroutines.delay

// Brand header: the brand name text, a tappable ring icon, and a small status dot
// shown when a device record exists.
@Composable
private fun BrandHeader(
    brandName: String,
    isConnected: Boolean,
    hasDeviceRecord: Boolean,
    onDeviceClick: () -> Unit,
) {
    val scheme = LocalRingColors.current
    Box(modifier = Modifier.fillMaxWidth()) {
        // Box children overlap, so this 40dp spacer takes no width from the text; it only makes
        // the header at least 40dp tall.
        Spacer(modifier = Modifier.size(40.dp).align(Alignment.CenterStart))
        // The 48dp padding on both sides keeps the centred name clear of the 36dp icon at the end,
        // and a long name is cut to one ellipsized line.
        Text(
            text = brandName,
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 48.dp),
            color = scheme.accent,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleLarge.copy(
                letterSpacing = 0.12.em,
            ),
        )
        Box(
            modifier = Modifier
                .size(36.dp)
                .align(Alignment.CenterEnd)
                .clickable { onDeviceClick() },
        ) {
            Image(
                painter = painterResource(R.drawable.ic_ring),
                contentDescription = stringResource(R.string.home_ring_content_description),
                modifier = Modifier.fillMaxSize(),
            )
            // The dot is clipped to a pill and bordered in the main background colour so it stands
            // apart from the ring image beneath it.
            if (hasDeviceRecord) {
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .align(Alignment.TopEnd)
                        .clip(RingRadius.pill)
                        .background(if (isConnected) scheme.success else scheme.textTertiary)
                        .border(1.dp, scheme.bgMain, RingRadius.pill),
                )
            }
        }
    }
}

/**
 * Shows one centred line: a status dot and label, a thin divider, the battery icon and text, and
 * then a divider and the last-sync text only when that text is given.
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
                text = stringResource(status.labelRes()),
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
        // When lastSyncText is null, both the divider and the text are skipped, so the row never
        // ends in a trailing divider.
        if (lastSyncText != null) {
            Spacer(modifier = Modifier.width(RingSpacing.sm))
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .height(10.dp)
                    .background(scheme.dividerThick),
            )
            Spacer(modifier = Modifier.width(RingSpacing.sm))
            // Weighted children are measured after the others, so the sync text only gets the
            // width left over and ellipsizes; with fill = false it uses no more width than it
            // needs.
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
 * Score and metrics are passed to the card unchanged; only the insight line is derived here, and
 * the whole card is clickable through onClick.
 */
@Composable
internal fun HomeAiHealthSummaryCard(
    state: HomeAiHealthAnalysisUiState,
    onClick: () -> Unit,
) {
    HealthScoreCardView(
        card = HealthScoreCardData(
            title = stringResource(id = R.string.home_ai_score_title),
            score = state.score,
            metrics = state.metrics,
            aiInsight = buildHomeAiInsight(state),
        ),
        actionLabel = stringResource(id = R.string.home_ai_report_title),
        secondaryActionLabel = stringResource(id = R.string.home_ai_action_full_report),
        onClick = onClick,
    )
}

/**
 * Must be composable because it resolves string resources. The first value that
 * validHomeAiInsightText accepts is used; otherwise the fallback resource is used.
 */
@Composable
private fun buildHomeAiInsight(state: HomeAiHealthAnalysisUiState): String {
    val fallback = stringResource(id = R.string.home_ai_insight_fallback)
    val insightPrefix = stringResource(id = R.string.home_ai_insight_prefix)
    val aiSuggestion = validHomeAiInsightText(state.suggestionText)
    // The summary text is only looked at when there is no usable suggestion.
    val insight = aiSuggestion ?: validHomeAiInsightText(state.summaryText) ?: fallback
    // Avoids a doubled prefix. Text that already starts with insightPrefix is returned as is; any
    // other text becomes the argument of the insight format string.
    return if (insight.startsWith(insightPrefix)) {
        insight
    } else {
        stringResource(id = R.string.home_ai_insight_format, insight)
    }
}

// This part of the home screen file holds a metric display, a step-goal parser,
// a status-label lookup and a refresh spinner.

@Composable
private fun ActivityMetric(
    value: String,
    label: String,
    modifier: Modifier = Modifier
) {
    val colors = LocalRingColors.current

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only the value is limited to one ellipsized line; the label below it has no line limit.
        Text(
            text = value,
            style = MaterialTheme.typography.headlineMedium,
            color = colors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        Spacer(modifier = Modifier.height(RingSpacing.xs))

        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = colors.textTertiary
        )
    }
}

/**
 * Strips every non-digit and then parses the rest, for example "8,000 steps" becomes "8000", which
 * gives 8000, and "1.5k" becomes "15", which gives 15. Null, empty or digit-free text, "0", and
 * digit runs too large for Int (so toIntOrNull returns null) all fall back to 10000.
 */
internal fun parseStepGoal(goal: String?): Int {
    return goal
        ?.replace(Regex("[^0-9]"), "")
        ?.toIntOrNull()
        ?.takeIf { it > 0 }
        ?: 10_000
}

@StringRes
internal fun HomeDeviceStatus.labelRes(): Int {
    // This when is used as an expression with no else branch, so adding a HomeDeviceStatus case
    // stops compilation until the new case is mapped here.
    return when (this) {
        HomeDeviceStatus.Disconnected -> R.string.device_status_disconnected
        HomeDeviceStatus.Connecting -> R.string.device_status_connecting
        HomeDeviceStatus.Connected -> R.string.device_status_connected
        HomeDeviceStatus.Syncing -> R.string.device_status_syncing
        HomeDeviceStatus.Synced -> R.string.device_status_synced
    }
}

@Composable
private fun PullRefreshIndicator(
    progress: Float,
    isRefreshing: Boolean,
    modifier: Modifier = Modifier
) {
    val colors = LocalRingColors.current
    // The angle is remembered across recompositions and never reset, so a new spin starts from
    // wherever the last one stopped.
    val spinAngle = remember { mutableFloatStateOf(0f) }

    // Keyed on isRefreshing: when the flag changes, the running coroutine is cancelled, which ends
    // the endless loop once refreshing stops. A new loop starts only if the flag is now true.
    LaunchedEffect(isRefreshing) {
        if (isRefreshing) {
            while (true) {
                // A 4-degree step about every 16ms gives roughly 250 degrees per second.
                spinAngle.floatValue += 4f
                delay(16L)
            }
        }
    }

    // During refresh the arc stays at its full 240 degrees and only rotates. Otherwise progress
    // sets both sweep and start, for example 0.5 gives a 120-degree sweep starting at -60, with
    // -90 being the top of the circle.
    val clamped = if (isRefreshing) 1f else progress
    val arcSweep = 240f * clamped
    val rotation = if (isRefreshing) spinAngle.floatValue
    else -90f + clamped * 60f

    Canvas(modifier = modifier) {
        val strokeWidth = 2.5.dp.toPx()
        // A stroke is centred on its path, so taking one stroke width off the diameter keeps half
        // a stroke inside each edge of the canvas.
        val diameter = size.minDimension - strokeWidth
        val radius = diameter / 2f
        val center = Offset(size.width / 2f, size.height / 2f)
        // A faint full circle at 20% alpha is drawn first as the track, then the solid arc is
        // drawn over it.
        drawCircle(
            color = colors.accent.copy(alpha = 0.2f),
            radius = radius,
            center = center,
            style = Stroke(width = strokeWidth)
        )
        // The arc's bounding square is built from the same centre and radius as the track so the
        // two line up exactly; round caps soften the arc's ends.
        drawArc(
            color = colors.accent,
            startAngle = rotation,
            sweepAngle = arcSweep,
            useCenter = false,
            topLeft = Offset(center.x - radius, center.y - radius),
            size = Size(radius * 2f, radius * 2f),
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
        )
    }
}
