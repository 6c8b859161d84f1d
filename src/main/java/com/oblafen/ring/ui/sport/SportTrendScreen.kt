/*
 * Shows a week or month trend of steps, sport-session calories and total calories as three bar
 * charts over a starry background. SportTrendScreen resolves the user and device, gets the
 * selected period's date keys and millisecond bounds from buildTrendDateRange, then observes daily
 * activity rows and sport sessions inside those bounds. buildActivityTrendData and
 * buildSportSessionTrendData fold the results into one value per day of the period. Each list goes
 * to a TrendChartCard with its maximum and its average over the days already elapsed. The screen
 * holds one tooltip key shared by all three cards, so opening a tooltip in one card closes it in
 * the others.
 */
package com.oblafen.ring.ui.sport

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.entity.ActivityDailySummaryEntity
import com.oblafen.ring.data.local.entity.SportSessionEntity
import com.oblafen.ring.data.local.entity.resolvedDeviceId
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.gold
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textTertiary
import java.time.DayOfWeek
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.flow.flowOf

@Composable
fun SportTrendScreen(
    navController: NavHostController,
    mainViewModel: MainViewModel? = null,
) {
    val context = LocalContext.current
    // The application context is cast to RingApp once per composition, and its repositories and
    // date and settings providers are read from it for the rest of the screen.
    val app = remember { context.applicationContext as RingApp }
    // The user comes from the view model's flow when one is passed in, otherwise from the
    // repository's current-user flow; it is null until the first emission, and both queries below
    // stay empty while it is null.
    val user by (
        mainViewModel?.user?.collectAsStateWithLifecycle(initialValue = null)
            ?: app.userRepository.currentUser.collectAsStateWithLifecycle(initialValue = null)
        )
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentDateKey by app.appDateProvider.currentDateKey.collectAsStateWithLifecycle(
        lifecycle = lifecycleOwner.lifecycle,
    )
    val userSettings = app.userSettingsProvider.settings.collectAsStateWithLifecycle(
        lifecycle = lifecycleOwner.lifecycle,
    ).value
    // 0 selects the week view and 1 the month view; every branch on the period compares against 0.
    val selectedTab = remember { mutableIntStateOf(0) }

    // Without a view model, the device is looked up again each time the user id changes. It stays
    // null until a user exists, then becomes the auto-connect target's resolved id or the fixed
    // "default_device" fallback when there is no target.
    val deviceId by (
        mainViewModel?.deviceId?.collectAsStateWithLifecycle(initialValue = null)
            ?: produceState<String?>(
                initialValue = null,
                key1 = user?.userId,
            ) {
                // Returning early leaves the produced value at its initial null, so nothing is
                // queried before a user is known.
                val currentUserId = user?.userId ?: return@produceState
                value = app.deviceRepository.getAutoConnectTarget(currentUserId)?.resolvedDeviceId
                    ?: "default_device"
            }
        )
    val userId = user?.userId

    // The range is recomputed only when the day, the tab or the timezone setting changes. The
    // timezone is a key because startOfDay and endOfDay turn date keys into epoch times, which
    // depend on it.
    val dateRange = remember(currentDateKey, selectedTab.intValue, userSettings.timezoneId) {
        buildTrendDateRange(
            currentDateKey = currentDateKey,
            isWeekView = selectedTab.intValue == 0,
            startOfDay = app.appDateProvider::startOfDay,
            endOfDay = app.appDateProvider::endOfDay,
        )
    }

    // Logs the query inputs each time any of them changes. The device id is masked, and an empty
    // string is passed for masking while it is still null.
    LaunchedEffect(userId, deviceId, selectedTab.intValue, currentDateKey, dateRange) {
        AppLogger.d(
            "SportTrendScreen",
            "sport trend query: tab=${if (selectedTab.intValue == 0) "week" else "month"}, currentDate=$currentDateKey, startDate=${dateRange.startDateKey}, endDate=${dateRange.endDateKey}, startTime=${dateRange.startTime}, endTime=${dateRange.endTime}, elapsedBuckets=${dateRange.elapsedBucketCount}, user=$userId, device=${AppLogger.maskMac(deviceId ?: "")}",
        )
    }

    // The flow is created inside remember, keyed on user, device and time bounds, so recomposition
    // does not start a new query. An empty-list flow stands in while the user or device is
    // unknown.
    val dailyRows = remember(userId, deviceId, dateRange.startTime, dateRange.endTime) {
        // Copying the delegated state into a local lets the null check smart-cast it for the
        // repository call.
        val currentDeviceId = deviceId
        if (userId != null && currentDeviceId != null) {
            app.sportRepository.observeActivityDailyWithRealtimeCompensation(
                userId = userId,
                deviceId = currentDeviceId,
                startTime = dateRange.startTime,
                endTime = dateRange.endTime,
            )
        } else {
            flowOf(emptyList<ActivityDailySummaryEntity>())
        }
    }.collectAsStateWithLifecycle(
        initialValue = emptyList(),
        lifecycle = lifecycleOwner.lifecycle,
    )

    // Sessions are observed with the same keys and the same empty fallback as the daily rows. They
    // feed only the sport-calorie chart.
    val sessions = remember(userId, deviceId, dateRange.startTime, dateRange.endTime) {
        val currentDeviceId = deviceId
        if (userId != null && currentDeviceId != null) {
            app.sportRepository.observeSessions(
                userId = userId,
                deviceId = currentDeviceId,
                startTime = dateRange.startTime,
                endTime = dateRange.endTime,
            )
        } else {
            flowOf(emptyList<SportSessionEntity>())
        }
    }.collectAsStateWithLifecycle(
        initialValue = emptyList(),
        lifecycle = lifecycleOwner.lifecycle,
    )

    // Every series has exactly bucketCount entries, one per calendar day from the range start,
    // with 0 for days that have no data.
    val stepData = buildActivityTrendData(
        rows = dailyRows.value,
        rangeStartDateKey = dateRange.startDateKey,
        bucketCount = dateRange.bucketCount,
        valueSelector = ActivityStepsSelector,
    )
    // Sport calories are summed per day from individual sessions rather than read from the daily
    // rows, so this series uses day boundaries in epoch time instead of date-key matching.
    val calorieData = buildSportSessionTrendData(
        sessions = sessions.value,
        rangeStartDateKey = dateRange.startDateKey,
        bucketCount = dateRange.bucketCount,
        startOfDay = app.appDateProvider::startOfDay,
        endOfDay = app.appDateProvider::endOfDay,
        valueSelector = SportSessionCaloriesSelector,
    )
    val totalCalorieData = buildActivityTrendData(
        rows = dailyRows.value,
        rangeStartDateKey = dateRange.startDateKey,
        bucketCount = dateRange.bucketCount,
        valueSelector = ActivityTotalCaloriesSelector,
    )

    // Maxima are at least 1 so bar heights and y-axis labels never divide by zero. An empty or
    // all-zero series gives 1.
    val stepMax = stepData.maxOrNull()?.coerceAtLeast(1) ?: 1
    val calMax = calorieData.maxOrNull()?.coerceAtLeast(1) ?: 1
    val calTotalMax = totalCalorieData.maxOrNull()?.coerceAtLeast(1) ?: 1
    // Only days up to today count toward averages and can be tapped. For example, on a Wednesday
    // in week view the range gives 3, and the clamp keeps the value within 1..bucketCount.
    val elapsedBuckets = dateRange.elapsedBucketCount.coerceIn(1, dateRange.bucketCount)
    // Example: steps [4000, 6000, 8000, 0, 0, 0, 0] with 3 elapsed days average to 6000. Future
    // zeros do not pull the average down.
    val stepAvg = stepData.averageUntil(elapsedBuckets)
    val calAvg = calorieData.averageUntil(elapsedBuckets)
    val calTotalAvg = totalCalorieData.averageUntil(elapsedBuckets)
    // Holds the chartKey of the card whose tooltip is open, or null. It is hoisted here so that at
    // most one of the three cards shows a tooltip.
    var activeTooltipKey by remember { mutableStateOf<String?>(null) }

    // The week view shows the full Monday-to-Sunday span as year/month/day dates. The month view
    // shows only year/month with a zero-padded month.
    val periodLabel = if (selectedTab.intValue == 0) {
        "${formatTrendDateLabel(dateRange.startDateKey)} - ${formatTrendDateLabel(dateRange.endDateKey)}"
    } else {
        val currentDate = currentDateKey.toLocalDate()
        "${currentDate.year}/${String.format("%02d", currentDate.monthValue)}"
    }
    // The week labels line up one-to-one with the seven buckets, and the tooltip reads them by
    // bucket index. The month view uses seven fixed day numbers spread under the bars.
    val xLabels = if (selectedTab.intValue == 0) {
        listOf(
            stringResource(R.string.sport_week_mon),
            stringResource(R.string.sport_week_tue),
            stringResource(R.string.sport_week_wed),
            stringResource(R.string.sport_week_thu),
            stringResource(R.string.sport_week_fri),
            stringResource(R.string.sport_week_sat),
            stringResource(R.string.sport_week_sun),
        )
    } else {
        listOf("1", "5", "10", "15", "20", "25", "30")
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        StarryTrendBackground()
        Column(modifier = Modifier.fillMaxSize()) {
            RingTopBar(
                title = stringResource(R.string.sport_trend),
                onBack = { navController.popBackStack() },
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The weight gives the scrolling content all the height left under the top bar, so the
            // cards scroll while the bar stays fixed.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 22.dp),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(
                        modifier = Modifier
                            .width(200.dp)
                            .clip(RingRadius.pill)
                            .background(Color.White.copy(alpha = 0.06f))
                            .padding(4.dp),
                    ) {
                        // Switching tabs changes the date range, which replaces both flows and
                        // rebuilds every series.
                        TrendTabItem(
                            text = stringResource(R.string.sport_period_week),
                            selected = selectedTab.intValue == 0,
                            onClick = { selectedTab.intValue = 0 },
                        )
                        TrendTabItem(
                            text = stringResource(R.string.sport_period_month),
                            selected = selectedTab.intValue == 1,
                            onClick = { selectedTab.intValue = 1 },
                        )
                    }
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 20.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(
                        modifier = Modifier.clickable(onClick = {}),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = periodLabel,
                            color = textPrimary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Image(
                            painter = painterResource(R.drawable.ic_back),
                            contentDescription = null,
                            modifier = Modifier
                                .size(12.dp)
                                .rotate(90f),
                            colorFilter = ColorFilter.tint(Color.White.copy(alpha = 0.5f)),
                        )
                    }
                }

                // The chart keys must differ from each other because they are compared against the
                // shared tooltip key.
                TrendChartCard(
                    chartKey = "steps",
                    activeTooltipKey = activeTooltipKey,
                    onActiveTooltipKeyChange = { activeTooltipKey = it },
                    title = stringResource(R.string.sport_steps_title_format, stringResource(R.string.sport_steps_unit)),
                    avgText = stringResource(R.string.sport_avg_format, stepAvg.toString()),
                    data = stepData,
                    maxValue = stepMax,
                    xLabels = xLabels,
                    isWeekView = selectedTab.intValue == 0,
                    elapsedBucketCount = elapsedBuckets,
                )
                Spacer(modifier = Modifier.height(14.dp))
                TrendChartCard(
                    chartKey = "sport_calories",
                    activeTooltipKey = activeTooltipKey,
                    onActiveTooltipKeyChange = { activeTooltipKey = it },
                    title = stringResource(R.string.sport_calories_title_format, stringResource(R.string.sport_calories_unit)),
                    avgText = stringResource(R.string.sport_avg_format, calAvg.toString()),
                    data = calorieData,
                    maxValue = calMax,
                    xLabels = xLabels,
                    isWeekView = selectedTab.intValue == 0,
                    elapsedBucketCount = elapsedBuckets,
                )
                Spacer(modifier = Modifier.height(14.dp))
                // isTotalCal switches this card's bars to the second gradient palette.
                TrendChartCard(
                    chartKey = "total_calories",
                    activeTooltipKey = activeTooltipKey,
                    onActiveTooltipKeyChange = { activeTooltipKey = it },
                    title = stringResource(R.string.sport_total_calories_title_format, stringResource(R.string.sport_calories_unit)),
                    avgText = stringResource(R.string.sport_avg_format, calTotalAvg.toString()),
                    data = totalCalorieData,
                    maxValue = calTotalMax,
                    xLabels = xLabels,
                    isWeekView = selectedTab.intValue == 0,
                    elapsedBucketCount = elapsedBuckets,
                    isTotalCal = true,
                )
                Spacer(modifier = Modifier.height(30.dp))
            }
        }
    }
}

/**
 * Declared on RowScope so that weight(1f) splits the 200dp tab row evenly between the two tabs.
 */
@Composable
fun RowScope.TrendTabItem(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The selected tab gets a brighter pill background and primary text color, and the other tab
    // stays transparent with tertiary text.
    Box(
        modifier = Modifier
            .weight(1f)
            .clip(RingRadius.pill)
            .background(if (selected) Color.White.copy(alpha = 0.10f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (selected) textPrimary else textTertiary,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

/**
 * Draws one bar chart card inside a 120dp area. The left 48dp hold y-axis labels, the bottom 20dp
 * hold x-axis labels, and the rest is stacked in layers: a dashed grid canvas, a row of bars, an
 * optional tooltip and the x labels. Bars at or after elapsedBucketCount are skipped. Tapping a
 * bar stores its index locally and reports chartKey upward, and the tooltip shows only when the
 * reported key equals this card's key.
 */
@Composable
fun TrendChartCard(
    chartKey: String,
    activeTooltipKey: String?,
    onActiveTooltipKeyChange: (String?) -> Unit,
    title: String,
    avgText: String,
    data: List<Int>,
    maxValue: Int,
    xLabels: List<String>,
    isWeekView: Boolean,
    elapsedBucketCount: Int,
    isTotalCal: Boolean = false,
) {
    val chartColors = LocalRingColors.current
    val chartHeight = 120.dp
    val yAxisWidth = 48.dp
    val bottomPadding = 20.dp
    // The selection is keyed on data, so any change in the series resets it to -1, meaning no bar
    // selected.
    val selectedBarIndex = remember(data) { mutableIntStateOf(-1) }
    val selected = selectedBarIndex.intValue
    val isTooltipActive = activeTooltipKey == chartKey
    // All four checks must hold. The bounds checks also keep data[selected] in the tooltip within
    // the list. A card whose key is not active can keep a stale index, and that index stays
    // hidden.
    val isTooltipVisible = isTooltipActive && selected >= 0 && selected < data.size && selected < elapsedBucketCount
    val safeMax = maxValue.coerceAtLeast(1)
    // Integer division sets the tick values. With safeMax 250, the week view gives 250, 125, 0 and
    // the month view gives 250, 187, 125, 62, 0.
    val yAxisLabels = remember(safeMax, isWeekView) {
        if (isWeekView) {
            listOf(safeMax, safeMax / 2, 0)
        } else {
            listOf(safeMax, safeMax * 3 / 4, safeMax / 2, safeMax / 4, 0)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .background(Color.White.copy(alpha = 0.04f))
            .padding(16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title,
                    color = gold,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = avgText,
                    color = textTertiary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            val chartInteractionSource = remember { MutableInteractionSource() }
            // A tap on empty chart space clears the selection and the shared key. It is enabled
            // whenever any card's tooltip is open, so it also closes a tooltip shown by another
            // card. The null indication avoids a ripple over the whole chart.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(chartHeight)
                    .clickable(
                        interactionSource = chartInteractionSource,
                        indication = null,
                        enabled = activeTooltipKey != null,
                        onClick = {
                            selectedBarIndex.intValue = -1
                            onActiveTooltipKeyChange(null)
                        },
                    ),
            ) {
                // SpaceBetween spreads the labels from the top to the bottom of the plotting
                // height, which matches the grid lines the canvas draws.
                Column(
                    modifier = Modifier
                        .width(yAxisWidth - 8.dp)
                        .height(chartHeight - bottomPadding)
                        .align(Alignment.TopStart),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.End,
                ) {
                    yAxisLabels.forEach { value ->
                        Text(
                            text = formatNumber(value),
                            color = textTertiary.copy(alpha = 0.58f),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }

                // Padded by the same y-axis width and bottom padding as the bar row, so grid lines
                // and bars share one coordinate area.
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = yAxisWidth, bottom = bottomPadding),
                ) {
                    yAxisLabels.indices.forEach { index ->
                        val y = if (yAxisLabels.size - 1 == 0) 0f else size.height * index / (yAxisLabels.size - 1)
                        // The last, bottom line is drawn at twice the opacity of the others so it
                        // reads as the baseline.
                        drawLine(
                            color = Color.White.copy(alpha = if (index == yAxisLabels.lastIndex) 0.12f else 0.06f),
                            start = Offset(0f, y),
                            end = Offset(size.width, y),
                            strokeWidth = 1f,
                            pathEffect = PathEffect.dashPathEffect(
                                floatArrayOf(2.dp.toPx(), 5.dp.toPx()),
                                0f,
                            ),
                        )
                    }
                }

                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = yAxisWidth, bottom = bottomPadding),
                    horizontalArrangement = if (isWeekView) Arrangement.spacedBy(8.dp) else Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    data.forEachIndexed { index, value ->
                        // Buckets after the current day are neither drawn nor tappable.
                        val isFuture = index >= elapsedBucketCount
                        // safeMax is always at least 1, so the else branch never runs. Values
                        // above the maximum are capped by the clamp on the next step.
                        val barHeightFraction = if (safeMax > 0) value.toFloat() / safeMax.toFloat() else 0f
                        // Any positive value gets at least 6% of the height, so small days stay
                        // visible. For example, 10 steps against a 1000 maximum gives 0.01, which
                        // is raised to 0.06. Zero or negative values get no bar.
                        val normalizedHeight = when {
                            value <= 0 -> 0f
                            else -> barHeightFraction.coerceIn(0.06f, 1f)
                        }
                        // Each bucket takes an equal share of the row and the full height, so the
                        // whole column, not just the visible bar, is the tap target.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxSize()
                                .padding(horizontal = if (isWeekView) 0.dp else 2.dp)
                                .clickable(enabled = !isFuture) {
                                    // Tapping the bar whose tooltip is already visible closes it.
                                    // Any other tap selects this bar and claims the shared tooltip
                                    // key for this card, which hides another card's tooltip.
                                    if (isTooltipVisible && selectedBarIndex.intValue == index) {
                                        selectedBarIndex.intValue = -1
                                        onActiveTooltipKeyChange(null)
                                    } else {
                                        selectedBarIndex.intValue = index
                                        onActiveTooltipKeyChange(chartKey)
                                    }
                                },
                            contentAlignment = Alignment.BottomCenter,
                        ) {
                            // Elapsed days with a positive value get a gradient bar, elapsed days
                            // with zero get a faint full-height placeholder, and future days get
                            // nothing.
                            if (value > 0 && !isFuture) {
                                // The total-calorie card uses the darker accent palette, and the
                                // other cards run from the accent start through gold to the accent
                                // end.
                                val gradientColors = if (isTotalCal) {
                                    listOf(chartColors.accentLightMid, chartColors.accentDark, chartColors.accentDarker)
                                } else {
                                    listOf(chartColors.accentGradientStart, gold, chartColors.accentGradientEnd)
                                }
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .fillMaxHeight(normalizedHeight)
                                        .clip(
                                            if (isWeekView) {
                                                // The week view's wider bars get larger top corner
                                                // radii than the month view's narrow bars.
                                                RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp, bottomStart = 4.dp, bottomEnd = 4.dp)
                                            } else {
                                                RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp, bottomStart = 1.dp, bottomEnd = 1.dp)
                                            },
                                        )
                                        .background(Brush.verticalGradient(gradientColors)),
                                )
                            } else if (!isFuture) {
                                // The placeholder always uses the week-style corner radii,
                                // whatever the view.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .fillMaxHeight()
                                        .clip(
                                            RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp, bottomStart = 4.dp, bottomEnd = 4.dp),
                                        )
                                        .background(Color.White.copy(alpha = 0.06f)),
                                )
                            }
                        }
                    }
                }

                // The tooltip sits at the top center of the chart, not above the selected bar.
                if (isTooltipVisible) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.Black.copy(alpha = 0.72f))
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                    ) {
                        // The week view names the weekday from the shared label list. The month
                        // view formats the day of month as selected + 1 because bucket 0 is the
                        // first of the month.
                        val tooltipLabel = if (isWeekView) {
                            xLabels.getOrNull(selected).orEmpty()
                        } else {
                            stringResource(R.string.sport_day_index_format, selected + 1)
                        }
                        Text(
                            text = "$tooltipLabel  ${formatNumber(data[selected])}",
                            color = textPrimary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }

                // The x labels sit in the bottom 20dp band under the bars and are spread edge to
                // edge by SpaceBetween.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomStart)
                        .padding(start = yAxisWidth),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    xLabels.forEach { label ->
                        Text(
                            text = label,
                            color = textTertiary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Paints the screen-wide vertical gradient from the theme's main background to its first surface
 * color, with a fixed pattern of small dots on top.
 */
@Composable
fun StarryTrendBackground() {
    val backgroundColors = LocalRingColors.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(backgroundColors.bgMain, backgroundColors.surface1)),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Each triple is an x and y offset in dp and an alpha. The list is rebuilt on every
        // recomposition.
        val stars = listOf(
            Triple(30f, 120f, 0.5f),
            Triple(80f, 200f, 0.4f),
            Triple(150f, 80f, 0.6f),
            Triple(220f, 150f, 0.3f),
            Triple(300f, 100f, 0.5f),
            Triple(340f, 250f, 0.4f),
            Triple(50f, 350f, 0.3f),
            Triple(120f, 420f, 0.2f),
            Triple(200f, 380f, 0.5f),
            Triple(280f, 450f, 0.3f),
            Triple(60f, 550f, 0.2f),
            Triple(180f, 600f, 0.4f),
            Triple(320f, 580f, 0.3f),
        )
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Dots with alpha above 0.4 get a 2-pixel radius and the rest 1.5 pixels. Radii are
            // raw pixels, while centers are converted from dp.
            stars.forEach { (starX, starY, alpha) ->
                drawCircle(
                    color = gold.copy(alpha = alpha),
                    radius = if (alpha > 0.4f) 2f else 1.5f,
                    center = Offset(starX.dp.toPx(), starY.dp.toPx()),
                )
            }
            // Two extra white dots are drawn after the gold ones, at fixed dp positions.
            drawCircle(Color.White.copy(alpha = 0.2f), 1f, Offset(100.dp.toPx(), 60.dp.toPx()))
            drawCircle(Color.White.copy(alpha = 0.3f), 1.2f, Offset(250.dp.toPx(), 40.dp.toPx()))
        }
    }
}

/**
 * Builds the period around the current day. The week runs Monday through Sunday and the month from
 * day one to its last day. The start and end date keys are turned into epoch bounds through the
 * supplied providers, and elapsed counts the days up to and including today.
 */
private fun buildTrendDateRange(
    currentDateKey: DateKey,
    isWeekView: Boolean,
    startOfDay: (DateKey) -> Long,
    endOfDay: (DateKey) -> Long,
): TrendDateRange {
    val currentDate = currentDateKey.toLocalDate()
    val startDate: DateKey
    val endDate: DateKey
    val buckets: Int
    val elapsed: Int
    if (isWeekView) {
        // previousOrSame keeps a Monday as is, and any other day moves back to that week's Monday.
        startDate = DateKey.fromLocalDate(currentDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)))
        endDate = startDate.plusDays(6)
        buckets = 7
        // Monday is 1 and Sunday is 7 in ISO numbering, so the value equals the number of week
        // buckets elapsed, today included.
        elapsed = currentDate.dayOfWeek.value
    } else {
        val monthStart = currentDate.withDayOfMonth(1)
        startDate = DateKey.fromLocalDate(monthStart)
        // lengthOfMonth accounts for month length and leap years. A 30-day month with the current
        // day 12 gives 30 buckets and 12 elapsed.
        endDate = DateKey.fromLocalDate(monthStart.withDayOfMonth(monthStart.lengthOfMonth()))
        buckets = monthStart.lengthOfMonth()
        elapsed = currentDate.dayOfMonth
    }
    return TrendDateRange(
        startDateKey = startDate,
        endDateKey = endDate,
        startTime = startOfDay(startDate),
        endTime = endOfDay(endDate),
        bucketCount = buckets,
        elapsedBucketCount = elapsed,
    )
}

/**
 * Averages only the leading elapsed buckets and truncates the result toward zero.
 */
private fun List<Int>.averageUntil(elapsedBucketCount: Int): Int {
    // The clamp keeps at least one element in the average, which stops take(0).average() from
    // producing NaN.
    val visibleCount = elapsedBucketCount.coerceIn(1, size.coerceAtLeast(1))
    // An empty list returns 0. Otherwise [100, 200, 301] with 3 elapsed averages to 200.33 and
    // becomes 200.
    return if (isEmpty()) 0 else take(visibleCount).average().toInt()
}

private fun formatTrendDateLabel(dateKey: DateKey): String {
    val date = dateKey.toLocalDate()
    // Produces year/month/day with the month and day zero-padded to two digits.
    return "${date.year}/${String.format("%02d", date.monthValue)}/${String.format("%02d", date.dayOfMonth)}"
}

/**
 * Maps each day of the range to the selector's value from the row whose date key matches. With
 * duplicate rows for one day the first wins, and a day with no row yields 0.
 */
private fun buildActivityTrendData(
    rows: List<ActivityDailySummaryEntity>,
    rangeStartDateKey: DateKey,
    bucketCount: Int,
    valueSelector: (ActivityDailySummaryEntity) -> Int,
): List<Int> {
    return List(bucketCount) { index ->
        val dateKey = rangeStartDateKey.plusDays(index)
        // Rows are matched by the raw key value, so a row outside the range never lands in any
        // bucket.
        rows.firstOrNull { it.dateKey == dateKey.value }?.let(valueSelector) ?: 0
    }
}

/**
 * Sums the selector over the sessions that start within each day's epoch bounds. A session running
 * past midnight counts fully toward the day it starts on.
 */
private fun buildSportSessionTrendData(
    sessions: List<SportSessionEntity>,
    rangeStartDateKey: DateKey,
    bucketCount: Int,
    startOfDay: (DateKey) -> Long,
    endOfDay: (DateKey) -> Long,
    valueSelector: (SportSessionEntity) -> Int,
): List<Int> {
    return List(bucketCount) { index ->
        val dateKey = rangeStartDateKey.plusDays(index)
        val start = startOfDay(dateKey)
        val end = endOfDay(dateKey)
        // The half-open range includes the day's start and excludes the exact end value. Every
        // bucket scans the whole session list.
        sessions.filter { it.startTime in start until end }
            .sumOf(valueSelector)
    }
}

/**
 * Inserts one thousands separator. 12345 becomes 12 and 345, giving "12,345", and 1005 keeps its
 * zero padding as "1,005". Values below 1000 print unchanged.
 */
private fun formatNumber(value: Int): String {
    return if (value >= 1000) {
        val thousands = value / 1000
        val remainder = (value % 1000).let { String.format("%03d", it) }
        "$thousands,$remainder"
    } else {
        value.toString()
    }
}
