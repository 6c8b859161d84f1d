/*
 * Renders the AI health analysis detail screen: an access gate, a date switcher and a scrolling
 * stack of analysis cards, one per supported health module. The screen reads uiState and
 * dateNavigationState from AiAnalysisDetailViewModel. Until the fresh state is ready it falls back
 * to a state cached in MainViewModel, and it writes each ready state back to that cache. The cards
 * share one frame, section title, metric row and suggestion box, and most use a half-ring gauge
 * drawn along a cubic Bezier. Encoded values, status keys and a no-analysis marker in the state
 * are turned into localized text at render time by localizeValue, localizeStatus and
 * localizeAnalysisText.
 */
package com.oblafen.ring.ui.health

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.oblafen.ring.R
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.common.rememberUnitFormatter
import com.oblafen.ring.ui.home.rememberAiAnalysisAccessState
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingSpacing
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import java.time.LocalDate
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import java.util.Locale
import androidx.compose.ui.draw.clip
import com.oblafen.ring.ui.theme.RingRadius
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import com.oblafen.ring.core.common.UnitFormatter
import com.oblafen.ring.ui.theme.localRingColors
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.border
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.oblafen.ring.ui.theme.RingColorScheme
import androidx.compose.ui.unit.Dp
import kotlin.ranges.coerceIn

/**
 * Prefix of the MainViewModel cache key for this screen. The date key is appended after a colon,
 * so the key is "ai_analysis_detail:<date key>", or ends with the bare colon when no initial date
 * is given.
 */
private const val AI_ANALYSIS_DETAIL_CACHE_KEY = "ai_analysis_detail"
/**
 * Same literal that localizeAnalysisText compares suggestion and summary texts against to swap in
 * the localized "no analysis" message.
 */
private const val NO_ANALYSIS_SENTINEL = "__no_analysis__"

/**
 * The default viewModel is built through its Factory with initialDateKey. Every onOpen* callback
 * receives the date currently selected in the switcher, which is not necessarily initialDateKey.
 */
@Composable
fun AiAnalysisDetailScreen(
    onBack: () -> Unit,
    onOpenSleepDetail: (String) -> Unit = {},
    onOpenHeartRateDetail: (String) -> Unit = {},
    onOpenBloodOxygenDetail: (String) -> Unit = {},
    onOpenTemperatureDetail: (String) -> Unit = {},
    mainViewModel: MainViewModel? = null,
    initialDateKey: String? = null,
    viewModel: AiAnalysisDetailViewModel = androidx.lifecycle.viewmodel.compose.viewModel(
        factory = AiAnalysisDetailViewModel.Factory(initialDateKey = initialDateKey),
    ),
) {
    val access by rememberAiAnalysisAccessState()
    // Leave the screen once the AI analysis is no longer available to the user.
    LaunchedEffect(access?.isVisible) {
        // A null access state causes no navigation; only a non-null state whose isVisible is false
        // calls onBack.
        val currentAccessState = access ?: return@LaunchedEffect
        if (!currentAccessState.isVisible) {
            onBack()
        }
    }
    // Nothing is composed while access is null or hidden, which also covers the frame before the
    // effect above has run onBack.
    if (access?.isVisible != true) {
        return
    }

    val scheme = LocalRingColors.current
    val formatter = rememberUnitFormatter()
    // Keyed only on initialDateKey, so moving between days with the switcher keeps using the same
    // cache slot.
    val cacheKey = remember(initialDateKey) { "$AI_ANALYSIS_DETAIL_CACHE_KEY:${initialDateKey.orEmpty()}" }
    // Read once per mainViewModel and key pair. Later writes to the cache do not refresh this
    // value while those keys stay the same.
    val cachedState = remember(mainViewModel, cacheKey) {
        mainViewModel?.getHealthDetailCache<AiAnalysisDetailUiState>(cacheKey)
    }
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val dateNavigationState by viewModel.dateNavigationState.collectAsStateWithLifecycle()
    // The live state wins as soon as it is ready. Before that, a cached state is shown if one
    // exists; with no cache, the not-ready uiState leads to the loading placeholder below.
    val displayState = if (uiState.isReady || cachedState == null) uiState else cachedState
    // Only ready states are stored, so the cache never holds a loading state. The effect restarts
    // on every new uiState value.
    LaunchedEffect(uiState) {
        if (uiState.isReady) {
            mainViewModel?.putHealthDetailCache(cacheKey, uiState)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(scheme.bgMain),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            scheme.accentSoft,
                            Color.Transparent,
                        ),
                    ),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp)
                    .padding(bottom = RingSpacing.xs),
            ) {
                RingTopBar(
                    title = stringResource(R.string.ai_detail_title),
                    onBack = onBack,
                    titleStyle = MaterialTheme.typography.titleLarge,
                    horizontalPadding = 0.dp,
                    actions = {},
                )
                // The centre label shows selectedDateKey exactly as the view model provides it;
                // the arrows only call the view model's navigation methods.
                AiAnalysisDateSwitcher(
                    dateText = dateNavigationState.selectedDateKey,
                    canGoNext = dateNavigationState.canGoNext,
                    onPrev = viewModel::showPreviousDate,
                    onNext = viewModel::showNextDate,
                )
            }
        }

        Column(
            modifier = Modifier
                .padding(horizontal = 22.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // Both checks are needed. A ready state for a different day than the one selected
            // shows the loading text instead of that day's numbers. One case is the cached
            // initial-date report after the user switches days.
            if (displayState.isReady && displayState.reportDateKey == dateNavigationState.selectedDateKey) {
                HealthSummaryCard(state = displayState.healthSummary)
                // Each module card and the spacer above it are emitted together, so a module that
                // moduleSupport turns off leaves no gap.
                if (displayState.moduleSupport.sleep) {
                    Spacer(Modifier.height(RingSpacing.md))
                    SleepAnalysisCard(
                        uiState = displayState.sleep,
                        onClick = { onOpenSleepDetail(dateNavigationState.selectedDateKey) },
                    )
                }
                if (displayState.moduleSupport.activity) {
                    Spacer(Modifier.height(RingSpacing.md))
                    ActivityAnalysisCard(
                        state = displayState.activity,
                        formatter = formatter,
                    )
                }
                if (displayState.moduleSupport.heartRate) {
                    Spacer(Modifier.height(RingSpacing.md))
                    HeartRateAnalysisCard(
                        state = displayState.heartRate,
                        onClick = { onOpenHeartRateDetail(dateNavigationState.selectedDateKey) },
                    )
                }
                if (displayState.moduleSupport.bloodOxygen) {
                    Spacer(Modifier.height(RingSpacing.md))
                    BloodOxygenAnalysisCard(
                        state = displayState.bloodOxygen,
                        onClick = { onOpenBloodOxygenDetail(dateNavigationState.selectedDateKey) },
                    )
                }
                if (displayState.moduleSupport.temperature) {
                    Spacer(Modifier.height(RingSpacing.md))
                    TemperatureAnalysisCard(
                        state = displayState.temperature,
                        formatter = formatter,
                        onClick = { onOpenTemperatureDetail(dateNavigationState.selectedDateKey) },
                    )
                }
            } else {
                DetailLoadingState()
            }
            // The bottom spacer sits inside the scrolling column, so it adds space after the last
            // card rather than a fixed footer.
            Spacer(Modifier.height(RingSpacing.lg))
        }
    }
}

// Shows the selected date between the previous-day and next-day controls.
@Composable
private fun AiAnalysisDateSwitcher(
    dateText: String,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    canGoNext: Boolean,
) {
    val ring = LocalRingColors.current

    // Parsed as an ISO local date. A key that fails to parse gives null, and both side labels
    // become empty strings while the centre still shows dateText.
    val selectedDate = remember(dateText) {
        runCatching { LocalDate.parse(dateText) }.getOrNull()
    }
    // Side labels are the neighbouring days as zero-padded month-day text; for example, month 3
    // and day 7 give "03-07". Locale.US keeps the digits ASCII whatever the device locale.
    val previousLabel = remember(selectedDate) { selectedDate?.minusDays(1)?.let(::formatMonthDay).orEmpty() }
    val nextLabel = remember(selectedDate) { selectedDate?.plusDays(1)?.let(::formatMonthDay).orEmpty() }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The previous-day control is always enabled; only the next-day side is gated by
        // canGoNext.
        DateSideControl(
            dateText = previousLabel,
            arrowPointsRight = false,
            enabled = true,
            contentDescription = stringResource(id = R.string.health_previous_day),
            onClick = onPrev,
            modifier = Modifier.weight(1f),
        )

        // With weights 1, 1.6 and 1, the centre column gets 1.6 / 3.6, about 44% of the row width.
        Column(
            modifier = Modifier.weight(1.6f),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = dateText,
                color = ring.textPrimary,
                maxLines = 1,
                style = MaterialTheme.typography.titleLarge,
            )
        }

        DateSideControl(
            dateText = nextLabel,
            arrowPointsRight = true,
            enabled = canGoNext,
            contentDescription = stringResource(id = R.string.health_next_day),
            onClick = onNext,
            modifier = Modifier.weight(1f),
        )
    }
}

// 左右日期切换控件：文案用 labelLarge，指向右侧时箭头旋转 180 度。
@Composable
private fun DateSideControl(
    dateText: String,
    arrowPointsRight: Boolean,
    enabled: Boolean,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = LocalRingColors.current
    // A disabled control keeps its size and position, but its label and arrow fade to 28% alpha.
    // clickable with enabled false ignores taps.
    val alpha = if (enabled) 1f else 0.28f
    Row(
        modifier = modifier
            .height(48.dp)
            .clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The date label sits on the outer side of the arrow: before it for the previous day,
        // after it for the next day.
        if (!arrowPointsRight) {
            Text(
                text = dateText,
                color = scheme.textTertiary.copy(alpha = alpha),
                style = MaterialTheme.typography.labelLarge,
            )
            Spacer(Modifier.width(16.dp))
        }
        // One back-arrow drawable serves both sides; the 180-degree rotation turns it to point
        // right for the next-day control.
        Image(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = contentDescription,
            modifier = Modifier
                .size(18.dp)
                .then(if (arrowPointsRight) Modifier.rotate(180f) else Modifier),
            colorFilter = ColorFilter.tint(scheme.accent.copy(alpha = alpha)),
        )
        if (arrowPointsRight) {
            Spacer(Modifier.width(16.dp))
            Text(
                text = dateText,
                color = scheme.textTertiary.copy(alpha = alpha),
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

// 紧凑日期按 MM-DD 展示。
private fun formatMonthDay(date: LocalDate): String =
    String.format(Locale.US, "%02d-%02d", date.monthValue, date.dayOfMonth)

// 详情页内部加载态。
@Composable
private fun DetailLoadingState() {
    val scheme = LocalRingColors.current
    // The fixed 180dp height reserves room where the cards would be, so the scroll area doesn't
    // collapse to one text line while loading.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.ai_detail_loading),
            color = scheme.textTertiary,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

// Health summary card: score gauge, five-heart rating, status and summary
// text, and a tinted box with the suggestion text.
@Composable
private fun HealthSummaryCard(state: HealthSummaryUiState) {
    val scheme = LocalRingColors.current
    // One colour from the score bands in healthSummaryColor is reused for the title bar, gauge,
    // hearts and status text.
    val healthColor = healthSummaryColor(state.score)
    AnalysisCard {
        SectionTitle(stringResource(R.string.ai_detail_health_summary_title), healthColor)
        Spacer(Modifier.height(RingSpacing.lg))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both gradient ends get healthColor, so this gauge fills in a flat colour. progress
            // is scaled to degrees; for example, 0.5 gives a 90-degree sweep, which ends at the
            // top of the arc.
            SemiCircleScoreGauge(
                score = state.score?.toString() ?: "--",
                label = stringResource(R.string.ai_detail_score_label),
                color = healthColor,
                trackColor = healthColor,
                sweepAngle = state.progress * 180f,
            )
            Spacer(Modifier.width(RingSpacing.lg))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Row(Modifier.padding(bottom = RingSpacing.sm), verticalAlignment = Alignment.Top) {
                    // Always five hearts. The first filledHearts hearts take the score colour; for
                    // example, 3 colours indices 0 to 2 and greys 3 and 4. A value of 5 or more
                    // fills all of them, and 0 or less fills none. Each heart is followed by a
                    // spacer, including the last one.
                    repeat(5) { index ->
                        HealthHeartIcon(tint = if (index < state.filledHearts) healthColor else scheme.borderMedium)
                        Spacer(Modifier.width(RingSpacing.xs))
                    }
                }
                // The status is a key such as "good" that localizeStatus maps to a string
                // resource. Any unknown key shows the no-data text.
                Text(localizeStatus(state.statusText), style = MaterialTheme.typography.labelLarge, color = healthColor)
                Text(localizeAnalysisText(state.summaryText), style = MaterialTheme.typography.labelSmall, color = scheme.textTertiary)
            }
        }
        Spacer(Modifier.height(RingSpacing.md))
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

// Sleep section of the AI analysis detail screen: a title, a score ring with its
// label, the duration and start metrics, and a suggestion box.
@Composable
private fun SleepAnalysisCard(
    uiState: SleepAnalysisUiState,
    onClick: () -> Unit = {},
) {
    val colors = LocalRingColors.current
    val sleepColor = colors.aiAccent
    val scoreText = uiState.score?.toString() ?: "--"

    AnalysisCard(onClick = onClick) {
        SectionTitle(stringResource(R.string.ai_detail_section_sleep), sleepColor)
        Spacer(modifier = Modifier.height(RingSpacing.lg))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Unlike the other cards, sleep uses a full ring instead of the half gauge: a soft
            // full-circle track with the score arc drawn over it.
            Box(modifier = Modifier.size(80.dp)) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val strokeWidth = 8.dp.toPx()
                    // The arc is inset by half the stroke on each side, so the 8dp stroke stays
                    // fully inside the 80dp box instead of being clipped at its edges.
                    val arcSize = Size(size.width - strokeWidth, size.height - strokeWidth)
                    val topLeft = Offset(strokeWidth / 2, strokeWidth / 2)
                    drawArc(
                        color = colors.aiAccentSoft,
                        startAngle = -90f,
                        sweepAngle = 360f,
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                    )
                    // The sweep is a share of a full turn starting at 12 o'clock and going
                    // clockwise; for example, score 75 gives 270 degrees. A null score draws a
                    // zero-length arc.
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
            Column(modifier = Modifier.weight(1f)) {
                // Duration goes through localizeValue without a formatter, so it relies on the
                // SLEEP_DUR_* codes. The start time below is shown as given.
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
private fun ActivityAnalysisCard(
    state: ActivityAnalysisUiState,
    formatter: UnitFormatter,
) {
    // This card reads localRingColors, the lowercase composition local, where the other
    // composables read LocalRingColors.
    val palette = localRingColors.current
    AnalysisCard {
        SectionTitle(stringResource(R.string.ai_detail_section_activity), palette.accent)
        Spacer(Modifier.height(RingSpacing.lg))
        Row(verticalAlignment = Alignment.CenterVertically) {
            SemiCircleScoreGauge(
                score = state.score?.toString() ?: "--",
                label = stringResource(R.string.ai_detail_activity_score_label),
                color = palette.accent,
                trackColor = palette.accentGradientStart,
                // The gauge spans a half circle, so full progress sweeps 180 degrees.
                sweepAngle = 180f * state.progress,
            )
            Spacer(Modifier.width(RingSpacing.lg))
            Column(modifier = Modifier.weight(1f)) {
                // Only distance gets the unit formatter, so DIST_METERS is converted to the user's
                // distance unit. Without a formatter that code would show the raw encoded string.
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

@Composable
private fun HeartRateAnalysisCard(state: HeartRateAnalysisUiState, onClick: () -> Unit = {}) {
    val accent = LocalRingColors.current
    val heartColor = accent.warning
    AnalysisCard(onClick = onClick) {
        SectionTitle(stringResource(R.string.ai_detail_section_heart_rate), heartColor)
        Spacer(Modifier.height(RingSpacing.lg))

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, modifier = Modifier) {
            SemiCircleScoreGauge(
                score = state.score?.toString() ?: "--",
                label = stringResource(R.string.ai_detail_score_label),
                color = heartColor,
                trackColor = accent.warning.copy(alpha = 0.55f),
                sweepAngle = state.progress * 180f
            )

            Spacer(Modifier.width(RingSpacing.lg))

            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                MetricDetailItem(stringResource(R.string.ai_detail_heart_rate_avg_label), localizeValue(state.averageText), heartColor)
                Spacer(Modifier.height(RingSpacing.xs))
                MetricDetailItem(stringResource(R.string.ai_detail_heart_rate_max_label), localizeValue(state.maxText), heartColor)
                Spacer(Modifier.height(RingSpacing.xs))
                MetricDetailItem(stringResource(R.string.ai_detail_heart_rate_min_label), localizeValue(state.minText), heartColor)
            }
        }

        Spacer(Modifier.height(RingSpacing.md))
        // The range bar below is positioned by the numeric averageBpm, not by the formatted
        // averageText shown above it.
        HeartRateRangeBar(state.averageBpm)
        Spacer(Modifier.height(RingSpacing.md))
        // dividerGhost is the suggestion background here and in the blood oxygen card, while the
        // other cards tint the box with their own soft colour.
        SuggestionBox(localizeAnalysisText(state.suggestionText), accent.dividerGhost)
    }
}

// The blood oxygen analysis card, which lays out its score gauge,
// its max and min metrics and its suggestion box.
@Composable
private fun BloodOxygenAnalysisCard(
    state: BloodOxygenAnalysisUiState,
    onClick: () -> Unit = {},
) {
    val scheme = LocalRingColors.current
    val color = scheme.info
    AnalysisCard(onClick = onClick) {
        SectionTitle(
            title = stringResource(R.string.ai_detail_section_blood_oxygen),
            color = color,
        )
        Spacer(modifier = Modifier.height(RingSpacing.lg))
        Row(verticalAlignment = Alignment.CenterVertically) {
            SemiCircleScoreGauge(
                score = state.score?.toString() ?: "--",
                label = stringResource(R.string.ai_detail_score_label),
                color = color,
                trackColor = scheme.info.copy(alpha = 0.55f),
                sweepAngle = 180f * state.progress,
            )
            Spacer(modifier = Modifier.width(RingSpacing.lg))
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
        SuggestionBox(
            text = localizeAnalysisText(state.suggestionText),
            bgColor = scheme.dividerGhost,
        )
    }
}

@Composable
private fun AnalysisCard(
    onClick: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    val scheme = LocalRingColors.current
    // Modifier order matters. clip runs before background and border so both follow the rounded
    // shape. clickable runs before padding, so the whole card, padding included, is the touch
    // target. clickable is applied even with the default empty onClick, so cards without a handler
    // still react to taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.xl)
            .background(scheme.surface2)
            .border(1.dp, scheme.dividerThick, RingRadius.xl)
            .clickable(onClick = onClick)
            .padding(RingSpacing.lg),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Content runs in a ColumnScope, so callers can use weight and other column modifiers
            // on direct children.
            content()
        }
    }
}

// Half-ring gauge with a score above a label; the arc fills in proportion
// to sweepAngle, where 180 means full.
@Composable
private fun SemiCircleScoreGauge(
    score: String,
    label: String,
    color: Color,
    trackColor: Color,
    sweepAngle: Float,
) {
    // The box is 100 by 72 dp. The curve spans the width, and the score and label texts are drawn
    // over its lower part.
    val c = LocalRingColors.current
    Box(
        modifier = Modifier
            .width(100.dp)
            .height(72.dp)
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // With a 10dp stroke, the curve runs from x = 5dp to the width minus 5dp, so the round
            // caps stay inside the canvas.
            val strokeWidth = 10.dp.toPx()
            val halfSw = strokeWidth / 2
            val canvasW = size.width
            val startX = halfSw
            val endX = canvasW - halfSw
            val baseY = 55.dp.toPx()
            // The negative control-point y lies above the canvas top. Only the control points sit
            // there; the curve itself peaks lower.
            val bulge = (-10).dp.toPx()

            // 中点处顶点 y = 0.25*baseY + 0.75*bulge = 6.25dp，高于水平线，向上凸
            val startPoint = Offset(startX, baseY)
            val endPoint = Offset(endX, baseY)

            // Evaluates the cubic Bezier at t with control points (startX, bulge) and (endX,
            // bulge). The two middle x terms reuse the endpoint x, so x moves slowly near the ends
            // and quickly in the middle. At t = 0.5, x is the centre of the width, 50dp when the
            // canvas is 100dp wide.
            fun cubicPoint(t: Float): Offset {
                val mt = 1f - t
                val mt2 = mt * mt
                val mt3 = mt2 * mt
                val t2 = t * t
                val t3 = t2 * t
                return Offset(
                    mt3 * startPoint.x + 3 * mt2 * t * startPoint.x + 3 * mt * t2 * endPoint.x + t3 * endPoint.x,
                    mt3 * startPoint.y + 3 * mt2 * t * bulge + 3 * mt * t2 * bulge + t3 * endPoint.y
                )
            }

            // Draws the filled part of the curve as a polyline of up to 72 samples, where the fill
            // ends at curve parameter t = sweep / 180. By symmetry, a 90-degree sweep ends exactly
            // at the apex.
            fun pathStroke(brush: Brush) {
                val path = Path().apply { moveTo(startPoint.x, startPoint.y) }
                val steps = 72
                // Out-of-range sweeps are clamped, so 270 draws the same full arc as 180, and
                // negative values become 0.
                val clamped = sweepAngle.coerceIn(0f, 180f)
                val tFull = clamped / 180f
                // Each sample step covers 180 / 72 = 2.5 degrees. For example, a 91-degree sweep
                // gives tFull of about 0.5056 and 36 whole steps, reaching t = 0.5. A 1-degree
                // sweep gives 0.4 steps, which rounds down to 0 and is raised to 1, so tiny
                // positive sweeps still draw one 2.5-degree step.
                val outlineSteps = (steps * tFull).toInt().coerceAtLeast(1)
                for (i in 1..outlineSteps) {
                    val t = i.toFloat() / steps.toFloat()
                    val p = cubicPoint(t)
                    path.lineTo(p.x, p.y)
                }
                // Adds the exact end point when tFull lies past the last whole step, as in the
                // 91-degree case, where t = 0.5056 is appended after 0.5. Sweeps that are
                // multiples of 2.5 degrees land on a sample and skip this.
                if (tFull > outlineSteps.toFloat() / steps.toFloat()) {
                    val p = cubicPoint(tFull)
                    path.lineTo(p.x, p.y)
                }
                drawPath(
                    path = path,
                    brush = brush,
                    style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }

            // The background track uses the exact cubicTo curve with the same control points, so
            // the sampled fill lies along it.
            val trackPath = Path().apply {
                moveTo(startPoint.x, startPoint.y)
                cubicTo(
                    startPoint.x, bulge,
                    endPoint.x, bulge,
                    endPoint.x, endPoint.y,
                )
            }
            drawPath(
                path = trackPath,
                color = c.dividerFaint,
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )

            // Only a positive sweep draws the fill. Zero, negative and NaN sweeps leave just the
            // grey track.
            if (sweepAngle / 180f > 0f) {
                pathStroke(
                    brush = Brush.linearGradient(
                        colors = listOf(trackColor, color),
                        start = startPoint,
                        end = endPoint,
                    ),
                )
            }
        }
        // Texts are aligned to the bottom centre of the same box, overlapping the curve's open
        // underside.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = score,
                    style = MaterialTheme.typography.displayMedium,
                    color = c.textPrimary,
                )
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelSmall,
                    color = c.textTertiary,
                )
            }
        }
    }
}

// Draws a small icon panel: a clipped, colored background box holding a tinted drawable icon.
@Composable
private fun MetricIconPanel(
    drawableId: Int,
    tint: Color,
    background: Color
) {
    Box(
        modifier = Modifier
            .size(80.dp)
            .clip(RingRadius.xl)
            .background(background),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(drawableId),
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            colorFilter = ColorFilter.tint(tint)
        )
    }
}

// Heart rate range bar: a marker placed by the average heart rate over three coloured zones.
@Composable
private fun HeartRateRangeBar(averageBpm: Int?) {
    val colors = LocalRingColors.current

    Column {
        // BoxWithConstraints supplies maxWidth, so the marker position is computed from the
        // measured bar width.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // The marker box is 66dp wide with the 12dp triangle centred in it, so the tip sits
            // 33dp right of markerOffset.
            val markerWidth = 66.dp
            val progress = averageBpm?.let(::heartRateRangeProgress)
            // The offset is the free width times progress, clamped to the bar. For example, on a
            // 300dp bar with progress 0.45, the offset is 234 × 0.45 ≈ 105dp, so the tip lands at
            // about 138dp.
            val markerOffset = progress?.let { value ->
                (maxWidth - markerWidth).times(value)
                    .coerceIn(0.dp, maxWidth - markerWidth)
            } ?: 0.dp

            Column {
                Box(
                    modifier = Modifier.fillMaxWidth().height(10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // With no average the marker is left out, and only the zone strip and labels
                    // are drawn.
                    if (averageBpm != null && progress != null) {
                        Box(
                            modifier = Modifier.width(markerWidth).offset(x = markerOffset),
                            contentAlignment = Alignment.Center,
                        ) {
                            Canvas(
                                modifier = Modifier.size(12.dp, 7.dp),
                                onDraw = remember<DrawScope.() -> Unit>(colors) { { drawRangeMarker(colors) } },
                            )
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth().height(4.dp).clip(RingRadius.xs)
                        .background(colors.dividerFaint),
                ) {
                    // Zone widths of 20%, 50% and 30% match the three progress bands of
                    // heartRateRangeProgress, ordered left to right as high, normal and low.
                    Box(modifier = Modifier.weight(0.20f).fillMaxHeight().background(colors.accentLight))
                    Box(modifier = Modifier.weight(0.50f).fillMaxHeight().background(colors.success))
                    Box(modifier = Modifier.weight(0.30f).fillMaxHeight().background(colors.warning))
                }
            }
        }
        Spacer(modifier = Modifier.height(RingSpacing.sm))
        // SpaceBetween pins the high label to the left edge, normal to the middle and low to the
        // right edge, matching the zone order above.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(stringResource(R.string.ai_detail_heart_rate_range_high), color = colors.accentLight, style = MaterialTheme.typography.labelSmall)
            Text(stringResource(R.string.ai_detail_heart_rate_range_normal), color = colors.success, style = MaterialTheme.typography.labelSmall)
            Text(stringResource(R.string.ai_detail_heart_rate_range_low), color = colors.warning, style = MaterialTheme.typography.labelSmall)
        }
    }
}

// Downward-pointing marker above the range bar.
private fun DrawScope.drawRangeMarker(colors: RingColorScheme) {
    // The shape is a pentagon: the full-width top edge, straight sides down to 64% of the height,
    // then both sides meeting at a point at the bottom centre. On the 12 by 7 dp canvas, the
    // shoulders sit about 4.5dp down.
    val left = 0f
    val right = size.width
    val tipX = right / 2f
    val shoulderY = size.height * 0.64f

    val path = Path().apply {
        moveTo(left, 0f)
        lineTo(right, 0f)
        lineTo(right, shoulderY)
        lineTo(tipX, size.height)
        lineTo(left, shoulderY)
        close()
    }

    drawPath(path = path, color = colors.textPrimary)
}

/** Convert a heart-rate bpm value to a 0..1 range bar position; higher bpm maps to a lower position. */
private fun heartRateRangeProgress(bpm: Int): Float = when {
    // 101 bpm and above map into 0..0.2, where 120 or more gives 0 and 101 gives 19 / 20 × 0.2 =
    // 0.19.
    bpm >= 101 -> ((120 - bpm.coerceAtMost(120)) / 20f * 0.2f).coerceIn(0f, 0.2f)
    // 60 to 100 bpm map linearly into 0.2..0.7; for example, 80 gives 20 / 40 × 0.5 + 0.2 = 0.45,
    // and 100 gives 0.2.
    bpm >= 60 -> ((100 - bpm.coerceAtLeast(60)) / 40f * 0.5f + 0.2f).coerceIn(0.2f, 0.7f)
    else -> ((60 - bpm.coerceAtLeast(40)) / 20f * 0.3f + 0.7f).coerceIn(0.7f, 1f)
}

/** Clamp a Dp value between the given bounds. */
private fun Dp.coerceIn(minimumValue: Dp, maximumValue: Dp): Dp =
    Dp(value.coerceIn(minimumValue.value, maximumValue.value))

@Composable
private fun SuggestionBox(text: String, bgColor: Color) {
    val c = LocalRingColors.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.md)
            .background(bgColor)
            .padding(RingSpacing.sm),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(text, color = c.textTertiary, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun SectionTitle(title: String, color: Color) {
    val c = LocalRingColors.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 4 by 16 dp bar in the section colour marks each card's title.
        Box(Modifier.width(4.dp).height(16.dp).clip(RingRadius.xs).background(color))
        Spacer(Modifier.width(RingSpacing.sm))
        Text(title, color = c.textPrimary, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun MetricDetailItem(
    label: String,
    value: String,
    color: Color
) {
    val scheme = LocalRingColors.current

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .size(4.dp)
                .clip(RingRadius.pill)
                .background(color)
        )
        Spacer(modifier = Modifier.width(RingSpacing.sm))
        // Label and value are separate Text calls, so the label is tertiary grey with a trailing
        // colon and space while the value is primary.
        Text(
            text = "$label: ",
            style = MaterialTheme.typography.labelMedium,
            color = scheme.textTertiary
        )
        Text(
            text = value,
            style = MaterialTheme.typography.labelMedium,
            color = scheme.textPrimary
        )
    }
}

@Composable
private fun healthSummaryColor(score: Int?): Color {
    val scheme = LocalRingColors.current
    // Bands are null for no colour, 70 and above for success, 40 to 69 for accent, and below 40
    // for warning; for example, 55 picks accent.
    return when {
        score == null -> scheme.textTertiary
        score >= 70 -> scheme.success
        score >= 40 -> scheme.accent
        else -> scheme.warning
    }
}

@Composable
private fun HealthHeartIcon(tint: Color) {
    Image(
        painter = painterResource(R.drawable.ic_love),
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        colorFilter = ColorFilter.tint(tint)
    )
}

// Values arrive encoded as "KIND|arg1[|arg2]"; unknown kinds are shown as they are.
@Composable
private fun localizeValue(
    raw: String,
    unitFormatter: UnitFormatter? = null
): String {
    // Blank input and "--" pass through untouched, so a missing value stays a placeholder.
    if (raw.isBlank() || raw == "--") return raw
    // Each known kind needs its arguments present at the listed positions, and numeric where it
    // parses them. For example, "SLEEP_DUR_HM|7|30" reads hours 7 and minutes 30. STEPS keeps its
    // argument as text.
    val parts = raw.split("|")
    // Distance and temperature depend on the formatter. Without it, DIST_METERS returns the raw
    // string, and TEMP falls back to the plain temperature resource with the value as a Float.
    // With it, TEMP joins value and unit with no separator, while distance uses the
    // value-with-unit resource.
    return when (parts[0]) {
        "BPM" -> stringResource(R.string.ai_format_bpm, parts[1].toInt())
        "STEPS" -> stringResource(R.string.ai_format_steps, parts[1])
        "CALORIES" -> stringResource(R.string.ai_format_calories, parts[1].toInt())
        "DIST_METERS" -> unitFormatter
            ?.formatDistanceMeters(parts[1].toDouble())
            ?.let { stringResource(R.string.measure_value_with_unit, it.valueText, it.unitText) }
            ?: raw
        "SLEEP_DUR_HM" -> stringResource(R.string.ai_format_sleep_duration_hm, parts[1].toInt(), parts[2].toInt())
        "SLEEP_DUR_H" -> stringResource(R.string.ai_format_sleep_duration_h, parts[1].toInt())
        "SLEEP_DUR_M" -> stringResource(R.string.ai_format_sleep_duration_m, parts[1].toInt())
        "TEMP" -> unitFormatter
            ?.formatTemperatureCelsius(parts[1].toDouble())
            ?.let { it.valueText + it.unitText }
            ?: stringResource(R.string.ai_format_temperature, parts[1].toFloat())
        "PERCENT" -> stringResource(R.string.ai_format_percent, parts[1].toInt())
        else -> raw
    }
}

@Composable
private fun localizeStatus(status: String): String = when (status) {
    "excellent" -> stringResource(R.string.ai_status_excellent)
    "good" -> stringResource(R.string.ai_status_good)
    "warning" -> stringResource(R.string.ai_status_warning)
    "attention" -> stringResource(R.string.ai_status_attention)
    else -> stringResource(R.string.common_no_data)
}

@Composable
private fun localizeAnalysisText(raw: String): String {
    // Only an exact match is replaced; any other text, including an empty one, is shown as it is.
    return if (raw == "__no_analysis__") stringResource(R.string.ai_no_analysis_result) else raw
}

// Temperature analysis card: section title, score gauge, average, maximum and
// minimum readings, and the suggestion box.
@Composable
private fun TemperatureAnalysisCard(
    state: TemperatureAnalysisUiState,
    formatter: UnitFormatter,
    onClick: () -> Unit = {}
) {
    val colors = LocalRingColors.current
    // accentLight is used both for the gauge and for the high zone of the heart rate range bar.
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
            // Track and fill both derive from accentLight, the track at 55% alpha, so the fill
            // brightens toward its end.
            SemiCircleScoreGauge(
                score = state.score?.toString() ?: "--",
                label = stringResource(id = R.string.ai_detail_score_label),
                color = temperatureColor,
                trackColor = colors.accentLight.copy(alpha = 0.55f),
                sweepAngle = state.progress * 180f
            )
            Spacer(modifier = Modifier.width(RingSpacing.lg))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // All three readings get the formatter, so TEMP values appear in the user's
                // temperature unit rather than the fixed resource format.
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
        SuggestionBox(
            text = localizeAnalysisText(state.suggestionText),
            bgColor = colors.accentSoft
        )
    }
}
