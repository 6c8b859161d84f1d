/*
 * Shows HRV data for a chosen day, week or month. The selection is kept as remembered year, month
 * and day integers, and buildHrvDateRange turns it into date keys and millisecond bounds. Those
 * bounds drive one of two repository flows: raw records for the day tab, or daily summaries for
 * the week and month tabs. On the month tab, aggregateHrvWeeklySummaries also groups the daily
 * summaries into Monday-based weeks. The resulting lists feed the hero stat card, a canvas line
 * chart with tap selection and a collapsible newest-first detail list. Several helpers cut date
 * keys at fixed character positions, so they rely on the "yyyy-MM-dd" layout.
 */
package com.oblafen.ring.ui.health

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.common.HealthDatePeriod
import com.oblafen.ring.ui.common.HealthDateRangeNavigator
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.theme.BGMain
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.withContext
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.draw.clip
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.dividerThin
import com.oblafen.ring.ui.theme.surface2
import com.oblafen.ring.ui.theme.teal
import com.oblafen.ring.ui.theme.tealSoft
import com.oblafen.ring.ui.theme.textSecondary
import androidx.compose.foundation.layout.width
import com.oblafen.ring.data.local.entity.HrvDailySummaryEntity
import com.oblafen.ring.data.local.entity.HrvEntity
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textTertiary
import java.util.Calendar
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.sp
import com.oblafen.ring.ui.theme.LocalRingColors
import kotlin.math.abs
import kotlin.math.max
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.interaction.MutableInteractionSource
import com.oblafen.ring.ui.theme.DividerThin
import com.oblafen.ring.ui.theme.Surface2
import com.oblafen.ring.ui.theme.TextPrimary
import com.oblafen.ring.ui.theme.TextTertiary
import java.time.DayOfWeek
import java.time.temporal.TemporalAdjusters

/**
 * Log tag for the query trace written by the screen's LaunchedEffect.
 */
private const val TAG = "HrvDetail"

// HRV detail screen: day records or week/month daily summaries for the selected period.
@Composable
fun HrvDetailScreen(navController: NavHostController? = null, viewModel: MainViewModel? = null) {
    val context = LocalContext.current
    // remember keeps the cast result, so the application lookup and the repository reference are
    // taken once per composition rather than on every recomposition.
    val app = remember { context.applicationContext as RingApp }
    val repository = remember { app.healthRepository }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The format strings are read here in composable scope because the remember blocks and plain
    // helpers below cannot call stringResource. They are also keys of the title's remember, so new
    // strings rebuild the title.
    val dateMdFormat = stringResource(R.string.detail_date_md_format)
    val todaySuffix = stringResource(R.string.detail_today_suffix)
    val dateRangeDashFormat = stringResource(R.string.detail_date_range_dash_format)
    val dateMonthFormat = stringResource(R.string.detail_date_month_format)
    // Uses the view model's user flow when a view model is passed. Otherwise it collects the
    // repository's current user, which starts at null until the first emission.
    val account by (
        viewModel?.user?.collectAsStateWithLifecycle()
            ?: app.userRepository.currentUser.collectAsState(initial = null)
        )
    val currentDateKey by app.appDateProvider.currentDateKey.collectAsStateWithLifecycle(lifecycleOwner.lifecycle)
    val settings by app.userSettingsProvider.settings.collectAsStateWithLifecycle(lifecycleOwner.lifecycle)
    var selectedTab by remember { mutableStateOf(HrvDetailTab.DAY) }
    // This is re-read on every recomposition, but it only seeds the remembered year, month and day
    // on first composition. A later change of the current date therefore does not move the
    // selection.
    val initialDate = currentDateKey.toLocalDate()
    var selectedYear by remember { mutableIntStateOf(initialDate.year) }
    // The month is stored zero-based and converted back with +1 whenever a LocalDate is built; for
    // example, a stored 2 means March.
    var selectedMonth by remember { mutableIntStateOf(initialDate.monthValue - 1) }
    var selectedDay by remember { mutableIntStateOf(initialDate.dayOfMonth) }
    // Rebuilt only when one part changes. LocalDate.of throws on an impossible combination, so
    // onSelectDate assigns all three parts from one LocalDate within the same callback.
    val selectedDateKey = remember(selectedYear, selectedMonth, selectedDay) {
        DateKey.fromLocalDate(LocalDate.of(selectedYear, selectedMonth + 1, selectedDay))
    }
    // settings.timezoneId is a key even though it is not passed in. A timezone change therefore
    // re-runs the startOfDay and endOfDay callbacks for the same date keys.
    val dateRange = remember(selectedDateKey, selectedTab, settings.timezoneId) {
        buildHrvDateRange(selectedDateKey, selectedTab, app.appDateProvider::startOfDay, app.appDateProvider::endOfDay)
    }
    val dateTitle = remember(
        selectedTab,
        selectedDateKey,
        currentDateKey,
        dateRange,
        dateMdFormat,
        todaySuffix,
        dateRangeDashFormat,
        dateMonthFormat,
    ) {
        // The title depends on the range for the week text and on today's key for the day suffix,
        // which is why both appear in the keys above.
        buildHrvDateTitle(
            selectedTab,
            selectedDateKey,
            currentDateKey,
            dateRange,
            dateMdFormat = dateMdFormat,
            todaySuffix = todaySuffix,
            dateRangeDashFormat = dateRangeDashFormat,
            dateMonthFormat = dateMonthFormat,
        )
    }
    // True when the next period's first day is not after today. Example: on the week tab on a
    // Wednesday of the current week, +1 lands on next Wednesday, whose range starts next Monday,
    // which is after today, so the result is false.
    val canGoNextPeriod = remember(selectedTab, selectedDateKey, currentDateKey) {
        val nextKey = shiftHrvSelectedDate(selectedDateKey, selectedTab, 1)
        val nextRange = buildHrvDateRange(nextKey, selectedTab, app.appDateProvider::startOfDay, app.appDateProvider::endOfDay)
        nextRange.startDateKey.toLocalDate() <= currentDateKey.toLocalDate()
    }

    // userId stays null until the account loads. While it is null, both queries below fall back to
    // an empty flow.
    val userId = account?.userId
    // Prefers the view model's device id. Without a view model, the device id is loaded on the IO
    // dispatcher and the load restarts whenever userId changes.
    val deviceId by (
        viewModel?.deviceId?.collectAsStateWithLifecycle()
            ?: produceState<String?>(initialValue = null, userId) {
                // With no user, returning early leaves the value at its initial null.
                val uid = userId ?: return@produceState
                value = withContext(Dispatchers.IO) {
                    loadAutoConnectDeviceId(app, uid)
                }
            }
        )
    val startTime = dateRange.startTime
    val endTime = dateRange.endTime
    val startDateKey = dateRange.startDateKey
    val queryEndDateKey = dateRange.queryEndDateKey
    // The flow is remembered per query input, so a new subscription starts only when the user,
    // device, window or tab changes. deviceId is a delegated property and cannot be smart-cast,
    // hence the !! after the null check.
    val hrvRecordsFlow = remember(userId, deviceId, startTime, endTime, selectedTab) {
        if (selectedTab == HrvDetailTab.DAY && userId != null && deviceId != null) repository.observeHrv(userId, deviceId!!, startTime, endTime) else flowOf(emptyList())
    }
    // The cache key joins every query input, so each distinct query gets its own key.
    val hrvRecords by hrvRecordsFlow.collectHealthStateWithCache(
        cacheKey = "hrv_records|$userId|$deviceId|$startTime|$endTime|$selectedTab",
        model = viewModel,
        initial = emptyList(),
    )
    // This mirrors the records flow: the day tab gets an empty summaries flow, so only one of the
    // two queries runs at a time.
    val hrvSummariesFlow = remember(userId, deviceId, startDateKey, queryEndDateKey, selectedTab) {
        // Week and month tabs read daily summaries from startDateKey through the range's last day
        // (the query is inclusive) instead of raw records.
        if (selectedTab != HrvDetailTab.DAY && userId != null && deviceId != null) repository.observeHrvDailySummary(userId, deviceId!!, startDateKey.value, dateRange.endDateKey.value) else flowOf(emptyList())
    }
    // The key uses queryEndDateKey while the query uses endDateKey. Both move together, because
    // buildHrvDateRange always sets queryEndDateKey to endDateKey plus one day.
    val hrvSummaries by hrvSummariesFlow.collectHealthStateWithCache(
        cacheKey = "hrv_summaries|$userId|$deviceId|$startDateKey|$queryEndDateKey|$selectedTab",
        model = viewModel,
        initial = emptyList(),
    )
    // Weekly grouping feeds only the month chart and list; on the other tabs it stays empty.
    val weeklySummaries = remember(hrvSummaries, selectedTab) {
        if (selectedTab == HrvDetailTab.MONTH) {
            aggregateHrvWeeklySummaries(hrvSummaries)
        } else {
            emptyList()
        }
    }
    // Logs once per change of any query input, and masks the device id before writing it.
    LaunchedEffect(userId, deviceId, selectedTab, selectedDateKey, startDateKey, queryEndDateKey, startTime, endTime) {
        AppLogger.d(
            TAG,
            "hrv detail query: tab=$selectedTab, selectedDate=$selectedDateKey, range=$startDateKey..$queryEndDateKey, " +
                "timeRange=$startTime..$endTime, user=$userId, device=${AppLogger.maskMac(deviceId.orEmpty())}"
        )
    }
    // Keyed on the tab, so switching tabs recreates the state and collapses the detail list.
    var showDetails by remember(selectedTab) { mutableStateOf(false) }

    Box(modifier = Modifier.fillMaxSize().background(BGMain), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(10.dp))
            RingTopBar(
                title = stringResource(R.string.hrv_detail_title),
                onBack = { navController?.popBackStack() },
                horizontalPadding = 0.dp,
            )
            Spacer(Modifier.height(8.dp))

            // The navigator's period enum and HrvDetailTab map one-to-one in both directions.
            HealthDateRangeNavigator(
                selectedPeriod = when (selectedTab) {
                    HrvDetailTab.DAY -> HealthDatePeriod.DAY
                    HrvDetailTab.WEEK -> HealthDatePeriod.WEEK
                    HrvDetailTab.MONTH -> HealthDatePeriod.MONTH
                },
                selectedDateKey = selectedDateKey,
                todayDateKey = currentDateKey,
                onPeriodChange = { period ->
                    selectedTab = when (period) {
                        HealthDatePeriod.DAY -> HrvDetailTab.DAY
                        HealthDatePeriod.WEEK -> HrvDetailTab.WEEK
                        HealthDatePeriod.MONTH -> HrvDetailTab.MONTH
                    }
                },
                onSelectDate = {
                    val next = it.toLocalDate()
                    selectedYear = next.year
                    selectedMonth = next.monthValue - 1
                    selectedDay = next.dayOfMonth
                },
            )

            Spacer(Modifier.height(16.dp))
            // The third argument picks raw records on the day tab and daily summaries on the
            // others.
            HrvHeroCard(hrvRecords, hrvSummaries, selectedTab == HrvDetailTab.DAY)

            Spacer(Modifier.height(16.dp))

            // The range bounds are passed so the chart's x axis spans the whole period, even when
            // data covers only part of it.
            HrvChartCard(
                records = hrvRecords,
                summaries = hrvSummaries,
                weeklySummaries = weeklySummaries,
                startTime = dateRange.startTime,
                endTime = dateRange.endTime,
                selectedTab = selectedTab,
            )

            Spacer(Modifier.height(16.dp))

            // Expansion state lives in the screen, so the list only reports toggles upward.
            HrvDetailList(
                selectedTab = selectedTab,
                records = hrvRecords,
                dailySummaries = hrvSummaries,
                weeklySummaries = weeklySummaries,
                expanded = showDetails,
                onToggle = { showDetails = !showDetails },
            )

            Spacer(Modifier.height(18.dp))
            InfoBlock(stringResource(R.string.hrv_detail_about_title), stringResource(R.string.hrv_detail_about_content))
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * These are thin accessors over state holders; shiftPeriod reads the tab through selectedTabOf.
 */
private fun selectedTabOf(v: MutableState<HrvDetailTab>): HrvDetailTab = v.value
private fun yearOf(v: MutableIntState): Int = v.intValue
private fun monthOf(v: MutableIntState): Int = v.intValue
private fun dayOf(v: MutableIntState): Int = v.intValue
private fun flagOf(v: MutableState<Boolean>): Boolean = v.value
private fun setFlag(v: MutableState<Boolean>, value: Boolean) { v.value = value }

// Moves the picker date by one period; a forward move whose period starts after today is ignored.
private fun shiftPeriod(
    selectedDateKey: DateKey,
    app: RingApp,
    selectedTab: MutableState<HrvDetailTab>,
    todayKey: State<DateKey>,
    pickerYear: MutableIntState,
    pickerMonth: MutableIntState,
    pickerDay: MutableIntState,
    direction: Int,
) {
    // direction is passed as the delta, so +1 moves one whole period of the current tab forward
    // and -1 moves one back.
    val shifted = shiftHrvSelectedDate(selectedDateKey, selectedTabOf(selectedTab), direction)
    // Only forward moves are checked against today; backward moves are never blocked.
    if (direction > 0) {
        // Example: on the month tab with the 20th selected and today the 25th, the shifted date
        // falls in next month. That range starts on the 1st of next month, after today, so the
        // function returns without touching the picker.
        val currentPeriodStart = buildHrvDateRange(
            selectedDateKey = shifted,
            selectedTab = selectedTabOf(selectedTab),
            startOfDay = app.appDateProvider::startOfDay,
            endOfDay = app.appDateProvider::endOfDay,
        ).startDateKey
        val today = readDateKey(todayKey)
        if (currentPeriodStart.toLocalDate() > today.toLocalDate()) return
    }
    // The picker month is stored zero-based, hence monthValue - 1.
    val target = shifted.toLocalDate()
    setYear(pickerYear, target.year)
    setMonth(pickerMonth, target.monthValue - 1)
    setDay(pickerDay, target.dayOfMonth)
}

/**
 * A segmented control with one equal-width cell per HrvDetailTab value, in enum order. Tapping a
 * cell reports that tab, and the active cell gets the soft teal background and teal text.
 */
@Composable
fun HrvTabSelector(
    selectedTab: HrvDetailTab,
    onTabSelected: (HrvDetailTab) -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.md)
            .background(surface2)
            .border(1.dp, dividerThin, RingRadius.md)
            .padding(4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            HrvDetailTab.values().forEach { tab ->
                val active = tab == selectedTab
                val label = when (tab) {
                    HrvDetailTab.DAY -> stringResource(R.string.detail_today)
                    HrvDetailTab.WEEK -> stringResource(R.string.detail_this_week)
                    HrvDetailTab.MONTH -> stringResource(R.string.detail_this_month)
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RingRadius.md)
                        .then(if (active) Modifier.background(tealSoft) else Modifier)
                        .clickable { onTabSelected(tab) }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        color = if (active) teal else textSecondary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

// HRV hero card: a bordered box that shows the average, maximum and minimum HRV values,
// taken from raw records on a day view or from daily summaries otherwise.
@Composable
fun HrvHeroCard(
    records: List<HrvEntity>,
    summaries: List<HrvDailySummaryEntity> = emptyList(),
    isDayView: Boolean = true
) {
    // The three values are declared without initializers and assigned in exactly one branch, so
    // each is definitely assigned before use.
    val avg: Int?
    val max: Int?
    val min: Int?
    if (isDayView) {
        // takeIf guards against an empty list, where average() is NaN and NaN.toInt() would give
        // 0. An empty list instead yields null, shown as "--". Example: values 40, 55 and 62
        // average 52.33, which truncates to 52.
        avg = records.takeIf { it.isNotEmpty() }?.map { it.hrvValue }?.average()?.toInt()
        max = records.maxOfOrNull { it.hrvValue }
        min = records.minOfOrNull { it.hrvValue }
    } else {
        // The summary view averages the daily averages without weighting by count, and takes the
        // extremes of the daily max and min fields.
        avg = summaries.takeIf { it.isNotEmpty() }?.map { it.avgHrv }?.average()?.toInt()
        max = summaries.maxOfOrNull { it.maxHrv }
        min = summaries.minOfOrNull { it.minHrv }
    }

    Box(
        modifier = Modifier.fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, dividerThin, RingRadius.lg)
    ) {
        // IntrinsicSize.Min lets the 1dp dividers fill the height of the tallest stat cell.
        Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
            StatCell(stringResource(R.string.hrv_detail_avg), avg?.toString() ?: "--", "ms", Modifier.weight(1f))
            Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(dividerThin))
            StatCell(stringResource(R.string.hrv_detail_max), max?.toString() ?: "--", "ms", Modifier.weight(1f))
            Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(dividerThin))
            StatCell(stringResource(R.string.hrv_detail_min), min?.toString() ?: "--", "ms", Modifier.weight(1f))
        }
    }
}

// HRV chart card: sorts its inputs, builds the chart points for the selected tab,
// and lays out the title, the line chart and the time-axis labels.
@Composable
private fun HrvChartCard(
    records: List<HrvEntity>,
    summaries: List<HrvDailySummaryEntity> = emptyList(),
    weeklySummaries: List<HrvWeeklySummary> = emptyList(),
    startTime: Long,
    endTime: Long,
    selectedTab: HrvDetailTab = HrvDetailTab.DAY,
) {
    // Sorting is remembered per input list, so it reruns only when a new list arrives.
    val sorted = remember(records) { records.sortedBy { it.timestamp } }
    val sortedSummaries = remember(summaries) { summaries.sortedBy { it.dateKey } }
    val sortedWeekly = remember(weeklySummaries) { weeklySummaries.sortedBy { it.startTime } }
    val formatter = rememberAppTimeFormatter()
    // Indexed by Calendar.DAY_OF_WEEK - 1, so the order must begin with Sunday, since
    // Calendar.SUNDAY is 1.
    val weekdayNames = arrayOf(
        stringResource(R.string.detail_weekday_sun),
        stringResource(R.string.detail_weekday_mon),
        stringResource(R.string.detail_weekday_tue),
        stringResource(R.string.detail_weekday_wed),
        stringResource(R.string.detail_weekday_thu),
        stringResource(R.string.detail_weekday_fri),
        stringResource(R.string.detail_weekday_sat),
    )

    val title = when (selectedTab) {
        HrvDetailTab.DAY -> stringResource(R.string.hrv_detail_trend_label)
        HrvDetailTab.WEEK -> stringResource(R.string.detail_daily_avg_trend)
        HrvDetailTab.MONTH -> stringResource(R.string.detail_weekly_avg_trend)
    }

    val points = remember(selectedTab, sorted, sortedSummaries, sortedWeekly) {
        when (selectedTab) {
            // Day points use the record timestamp and a formatted clock-time label.
            HrvDetailTab.DAY -> sorted.map {
                HrvChartPoint(it.timestamp, it.hrvValue, formatter.formatTime(it.timestamp))
            }
            HrvDetailTab.WEEK -> sortedSummaries.map {
                // Week points sit at noon of each summary day. The label drops the first five
                // characters of the key, so "yyyy-MM-dd" becomes "MM-dd".
                HrvChartPoint(hrvDateKeyToNoon(it.dateKey), it.avgHrv, it.dateKey.substring(5))
            }
            // Month points sit at the midpoint of each seven-day week. A week without an average
            // becomes 0 and is removed by the filter, so the chart skips it rather than dipping to
            // zero.
            HrvDetailTab.MONTH -> sortedWeekly
                .map { HrvChartPoint((it.startTime + it.endTime) / 2, it.avgHrv ?: 0, it.label) }
                .filter { it.value > 0 }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, dividerThin, RingRadius.lg)
            .background(surface2)
            .padding(14.dp),
    ) {
        Text(
            title,
            style = MaterialTheme.typography.titleSmall,
            color = textPrimary,
        )
        Spacer(Modifier.height(8.dp))

        Box(modifier = Modifier.fillMaxWidth().height(180.dp)) {
            HrvLineChart(
                points = points,
                startTime = startTime,
                endTime = endTime,
            )
        }

        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Five ticks are spread evenly from startTime to endTime inclusive. The span picks the
            // label style: up to 86_400_000 ms gives clock times, up to seven days gives weekday
            // names, and anything longer gives month/day.
            val duration = endTime - startTime
            val tickCount = 5
            val labels = (0 until tickCount).map { i ->
                val ts = startTime + duration * i / (tickCount - 1)
                val cal = Calendar.getInstance().apply { timeInMillis = ts }
                when {
                    duration <= 86_400_000L -> formatter.formatTime(cal.timeInMillis)
                    duration <= 7 * 86_400_000L -> weekdayNames[cal.get(Calendar.DAY_OF_WEEK) - 1]
                    else -> "${cal.get(Calendar.MONTH) + 1}/${cal.get(Calendar.DAY_OF_MONTH)}"
                }
            }
            labels.forEach { label ->
                Text(
                    text = label,
                    color = textTertiary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

// Draws the HRV line chart: the axes, the smoothed curve, the points, the tap handling
// and the selected-point tooltip.
@Composable
private fun HrvLineChart(points: List<HrvChartPoint>, startTime: Long, endTime: Long) {
    // Remembered with points as the key, so any new point list clears the selection.
    val selectedPoint = remember(points) { mutableStateOf<HrvChartPoint?>(null) }
    // The y axis is fixed: the plot always spans 0 to 120 ms whatever the data.
    val yLabels = remember { listOf(120, 90, 60, 30, 0) }
    Box(Modifier.fillMaxSize()) {
        Canvas(
            Modifier
                .fillMaxSize()
                .pointerInput(points, startTime, endTime) {
                    // pointerInput restarts when the points or the window change, so the tap
                    // handler never measures against stale data.
                    detectTapGestures(onTap = { offset ->
                        // Select the point whose x position is closest to the tap
                        val left = 30.dp.toPx()
                        val plotW = max(size.width - left, 1f)
                        val duration = max((endTime - startTime).toFloat(), 1f)
                        selectedPoint.value = points.minByOrNull { point ->
                            abs(left + (((point.timestamp - startTime) / duration).coerceIn(0f, 1f)) * plotW - offset.x)
                        }
                    })
                }
        ) {
            val w = size.width
            val h = size.height
            val left = 30.dp.toPx()
            val top = 8.dp.toPx()
            val bottom = 12.dp.toPx()
            // max(..., 1f) keeps the plot size and the duration positive, so the divisions below
            // never divide by zero.
            val plotW = max(w - left, 1f)
            val plotH = max(h - top - bottom, 1f)
            val maxY = 120f
            val minY = 0f
            val range = maxY - minY
            val duration = max((endTime - startTime).toFloat(), 1f)
            // xFor maps a timestamp linearly across the plot width and clamps outside times to the
            // edges. yFor maps 0..120 onto the height with 120 at the top. Example: with top 8 and
            // plotH 160, a value of 60 gives 8 + 60/120 × 160 = 88.
            fun xFor(t: Long): Float = left + (((t - startTime) / duration).coerceIn(0f, 1f)) * plotW
            fun yFor(v: Float): Float = top + (maxY - v.coerceIn(minY, maxY)) / range * plotH
            // Grid + labels
            val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = textTertiary.toArgb()
                // The text size is converted from sp because the platform Paint works in pixels.
                textSize = 9.sp.toPx()
            }
            yLabels.forEach { v ->
                val y = yFor(v.toFloat())
                drawLine(dividerThin.copy(alpha = 0.3f), Offset(left, y), Offset(w, y), strokeWidth = 0.5f)
                // Labels are drawn in the left gutter at x 0, moved down by a third of the text
                // size so they sit roughly centred on their grid line.
                drawContext.canvas.nativeCanvas.drawText(v.toString(), 0f, y + labelPaint.textSize / 3f, labelPaint)
            }
            // Smoothed gradient area + line
            if (points.size >= 2) {
                val linePath = Path()
                val fillPath = Path()
                val first = points.first()
                linePath.moveTo(xFor(first.timestamp), yFor(first.value.toFloat()))
                // The fill path starts on the plot's bottom edge under the first point, so the
                // closed area reaches the baseline.
                fillPath.moveTo(xFor(first.timestamp), top + plotH)
                fillPath.lineTo(xFor(first.timestamp), yFor(first.value.toFloat()))
                // Each segment uses the earlier point as its quadratic control and ends at the
                // midpoint to the next point, which rounds the corners. The last segment adds a
                // straight line so the curve ends exactly on the final point. Example with A, B,
                // C: curve to mid(A,B), curve to mid(B,C) controlled by B, then a line to C.
                for (i in 1 until points.size) {
                    val point = points[i - 1]
                    val next = points[i]
                    val x1 = xFor(point.timestamp)
                    val y1 = yFor(point.value.toFloat())
                    val x2 = xFor(next.timestamp)
                    val y2 = yFor(next.value.toFloat())
                    val midX = (x1 + x2) / 2
                    val midY = (y1 + y2) / 2
                    linePath.quadraticBezierTo(x1, y1, midX, midY)
                    fillPath.quadraticBezierTo(x1, y1, midX, midY)
                    if (i == points.size - 1) {
                        linePath.lineTo(x2, y2)
                        fillPath.lineTo(x2, y2)
                    }
                }
                // Drops from the last point to the baseline and closes back to the start, forming
                // the gradient area.
                fillPath.lineTo(xFor(points.last().timestamp), top + plotH)
                fillPath.close()
                drawPath(
                    path = fillPath,
                    brush = Brush.verticalGradient(
                        listOf(teal.copy(alpha = 0.4f), teal.copy(alpha = 0.15f), teal.copy(alpha = 0.02f))
                    )
                )
                drawPath(linePath, teal, style = Stroke(2.dp.toPx()))
            }
            // Dots
            points.forEach { point ->
                val selected = selectedPoint.value?.timestamp == point.timestamp
                drawCircle(
                    teal,
                    radius = if (selected) 4.5f.dp.toPx() else 3.dp.toPx(),
                    center = Offset(xFor(point.timestamp), yFor(point.value.toFloat()))
                )
            }
            // A dashed vertical guide marks the selected point across the full plot height.
            selectedPoint.value?.let { point ->
                val x = xFor(point.timestamp)
                drawLine(
                    color = teal.copy(alpha = 0.7f),
                    start = Offset(x, top),
                    end = Offset(x, top + plotH),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f))
                )
            }
        }
        // The tooltip is a composable drawn over the Canvas and pinned top-end, so it never
        // follows the point's position.
        selectedPoint.value?.let { point ->
            val colors = LocalRingColors.current
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(y = 6.dp)
                    .background(colors.tooltipBg.copy(alpha = 0.86f), RingRadius.sm)
                    .padding(horizontal = 10.dp, vertical = 7.dp)
            ) {
                Text(
                    text = point.label + "  " + point.value + " ms",
                    color = colors.tooltipText,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

@Composable
private fun HrvDetailList(
    selectedTab: HrvDetailTab,
    records: List<HrvEntity>,
    dailySummaries: List<HrvDailySummaryEntity>,
    weeklySummaries: List<HrvWeeklySummary>,
    expanded: Boolean,
    onToggle: () -> Unit
) {
    val formatter = rememberAppTimeFormatter()
    val maxFmt = stringResource(R.string.health_stat_max_format)
    val minFmt = stringResource(R.string.health_stat_min_format)
    val countFmt = stringResource(R.string.detail_count_format)
    val noStat = stringResource(R.string.detail_no_statistics)

    // Newest entries first for every tab
    val items = remember(selectedTab, records, dailySummaries, weeklySummaries, maxFmt, minFmt, countFmt, noStat, formatter) {
        when (selectedTab) {
            HrvDetailTab.DAY -> records.sortedByDescending { it.timestamp }.map {
                // CVRR is shown only when present and positive; otherwise sub is empty and the row
                // hides its second line.
                HrvDetailItem(sortTime = it.timestamp, title = formatter.formatTime(it.timestamp), value = it.hrvValue, sub = it.cvrrValue?.takeIf { v -> v > 0 }?.let { cv -> "CVRR $cv" } ?: "")
            }
            HrvDetailTab.WEEK -> dailySummaries.sortedByDescending { it.dateKey }.map {
                // Zero max and min values become null, so buildHrvSummarySub leaves them out.
                HrvDetailItem(sortTime = hrvDateKeyToNoon(it.dateKey), title = it.dateKey.substring(5), value = it.avgHrv, sub = buildHrvSummarySub(it.maxHrv.takeIf { v -> v > 0 }, it.minHrv.takeIf { v -> v > 0 }, it.count, maxFmt, minFmt, countFmt, noStat))
            }
            HrvDetailTab.MONTH -> weeklySummaries.sortedByDescending { it.startTime }.map {
                // A week without an average gets 0, which the row renders as "--".
                HrvDetailItem(sortTime = it.startTime, title = it.label, value = it.avgHrv ?: 0, sub = buildHrvSummarySub(it.maxHrv, it.minHrv, it.count, maxFmt, minFmt, countFmt, noStat))
            }
        }
    }

    // The interaction source is remembered once and passed with a null indication, so the header
    // toggle shows no ripple.
    val interaction = remember { MutableInteractionSource() }
    // animateContentSize animates the height change when the list expands or collapses.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, DividerThin, RingRadius.lg)
            .background(Surface2)
            .animateContentSize()
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RingRadius.sm)
                .clickable(interactionSource = interaction, indication = null, onClick = { onToggle() }),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(stringResource(R.string.detail_details), style = MaterialTheme.typography.titleSmall, color = TextPrimary)
            Text(
                stringResource(if (expanded) R.string.detail_collapse else R.string.detail_expand),
                style = MaterialTheme.typography.labelSmall,
                color = TextTertiary
            )
        }
        if (expanded) {
            Spacer(Modifier.height(10.dp))
            // With no items, the expanded list shows a no-data message instead of rows.
            if (items.isEmpty()) {
                Text(stringResource(R.string.detail_no_data), style = MaterialTheme.typography.labelMedium, color = TextTertiary)
            } else {
                items.forEachIndexed { idx, it ->
                    HrvDetailListRow(item = it)
                    // The spacer goes between rows only, not after the last.
                    if (idx != items.lastIndex) Spacer(Modifier.height(14.dp))
                }
            }
        }
    }
}

@Composable
private fun HrvDetailListRow(item: HrvDetailItem) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(item.title, color = textPrimary, style = MaterialTheme.typography.bodySmall)
            if (item.sub.isNotBlank()) {
                Spacer(modifier = Modifier.height(3.dp))
                Text(item.sub, color = textTertiary, style = MaterialTheme.typography.labelSmall)
            }
        }
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
            // A value of zero or less shows as "--".
            Text(
                text = if (item.value > 0) "${item.value}" else "--",
                color = textPrimary,
                style = MaterialTheme.typography.titleSmall
            )
            Spacer(modifier = Modifier.width(3.dp))
            Text(
                text = "ms",
                color = textTertiary,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(bottom = 3.dp)
            )
        }
    }
}

// Groups daily summaries by the Monday that starts their week and builds one summary per week.
private fun aggregateHrvWeeklySummaries(
    dailySummaries: List<HrvDailySummaryEntity>
): List<HrvWeeklySummary> {
    // Returns early so an empty input yields no weeks.
    if (dailySummaries.isEmpty()) return emptyList()
    return dailySummaries
        .groupBy { row ->
            val calendar = Calendar.getInstance().apply {
                // Each day is placed at noon, moved to the Monday of its week and truncated to
                // midnight, so Monday through Sunday share one key. firstDayOfWeek must be MONDAY:
                // with a Sunday-start week, a Sunday would move forward to the following Monday.
                // Example: a Sunday maps to the Monday six days earlier.
                timeInMillis = hrvDateKeyToNoon(row.dateKey)
                firstDayOfWeek = Calendar.MONDAY
                set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // The grouping key is the epoch milliseconds of that Monday midnight, so sorting the
            // keys orders the weeks in time.
            calendar.timeInMillis
        }
        .toSortedMap()
        .map { (weekStartAt, rows) ->
            val sorted = rows.sortedBy { it.dateKey }
            // endTime is a fixed 7 × HRV_DAY_MS after the Monday midnight, and the chart uses the
            // midpoint of startTime and endTime.
            HrvWeeklySummary(
                startTime = weekStartAt,
                endTime = weekStartAt + 7L * HRV_DAY_MS,
                label = buildHrvWeekLabel(sorted.first().dateKey, sorted.last().dateKey),
                avgHrv = weightedHrvAverage(
                    sorted.mapNotNull { row ->
                        row.avgHrv?.takeIf { it > 0 }?.let { it to row.count.coerceAtLeast(1) }
                    }
                ),
                maxHrv = sorted.mapNotNull { row -> row.maxHrv?.takeIf { value -> value > 0 } }.maxOrNull(),
                minHrv = sorted.mapNotNull { row -> row.minHrv?.takeIf { value -> value > 0 } }.minOrNull(),
                count = sorted.sumOf { it.count }
            )
        }
}

// Average of (value, weight) pairs; null when the total weight is not positive.
private fun weightedHrvAverage(values: List<Pair<Int, Int>>): Int? {
    val totalWeight = values.sumOf { it.second }
    if (totalWeight <= 0) return null
    // The weighted sum is an Int and is divided as a float, then truncated. Example: 661 / 12 =
    // 55.08 becomes 55.
    return (values.sumOf { (value, count) -> value * count }.toFloat() / totalWeight).toInt()
}

/**
 * One day in milliseconds: 86_400_000.
 */
private const val HRV_DAY_MS = 24L * 60L * 60L * 1000L

/**
 * Builds the row subtitle from the max, min and count that are present, joined by a middle dot,
 * and falls back to the no-statistics text when none are present. Each format string receives a
 * single argument.
 */
private fun buildHrvSummarySub(
    maxHrv: Int?,
    minHrv: Int?,
    count: Int,
    maxFormat: String,
    minFormat: String,
    countFormat: String,
    noStatistics: String
): String {
    val parts = mutableListOf<String>()
    maxHrv?.let { parts += maxFormat.format(it) }
    minHrv?.let { parts += minFormat.format(it) }
    // A count of zero is left out rather than shown.
    if (count > 0) parts += countFormat.format(count)
    return if (parts.isEmpty()) noStatistics else parts.joinToString(" · ")
}

/**
 * Produces a "M/d - M/d" label from two date keys.
 */
private fun buildHrvWeekLabel(startDateKey: String, endDateKey: String): String {
    return "${formatHrvMonthDay(startDateKey)} - ${formatHrvMonthDay(endDateKey)}"
}

/**
 * Resolves the tab's period around the selected day: the day itself, Monday to Sunday of its week,
 * or the first to last day of its month. Example: a Thursday on the week tab gives a start on the
 * Monday three days before, an end on that Monday + 6 and a query end on the following Monday.
 */
private fun buildHrvDateRange(
    selectedDateKey: DateKey,
    selectedTab: HrvDetailTab,
    startOfDay: (DateKey) -> Long,
    endOfDay: (DateKey) -> Long
): HrvDateRange {
    val date = selectedDateKey.toLocalDate()
    val startDateKey: DateKey = when (selectedTab) {
        HrvDetailTab.DAY -> selectedDateKey
        // previousOrSame keeps a selected Monday as the week start.
        HrvDetailTab.WEEK -> DateKey.fromLocalDate(date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)))
        HrvDetailTab.MONTH -> DateKey.fromLocalDate(date.withDayOfMonth(1))
    }
    val endDateKey: DateKey = when (selectedTab) {
        HrvDetailTab.DAY -> selectedDateKey
        HrvDetailTab.WEEK -> startDateKey.plusDays(6)
        // lengthOfMonth gives 28 to 31 and accounts for leap years, so the month end is always a
        // real day.
        HrvDetailTab.MONTH -> DateKey.fromLocalDate(date.withDayOfMonth(date.lengthOfMonth()))
    }

    // The values are passed positionally in the order start key, end key, day after the end, start
    // millis, end millis.
    return HrvDateRange(
        startDateKey,
        endDateKey,
        endDateKey.plusDays(1),
        startOfDay(startDateKey),
        endOfDay(endDateKey)
    )
}

private fun buildHrvDateTitle(
    selectedTab: HrvDetailTab,
    selectedDateKey: DateKey,
    currentDateKey: DateKey,
    range: HrvDateRange,
    dateMdFormat: String,
    todaySuffix: String,
    dateRangeDashFormat: String,
    dateMonthFormat: String
): String {
    // Day titles add the today suffix only when the selected key equals today's key; month titles
    // pass only the month number to the format.
    val selected = selectedDateKey.toLocalDate()
    return when (selectedTab) {
        HrvDetailTab.DAY -> {
            val suffix = if (selectedDateKey == currentDateKey) " $todaySuffix" else ""
            dateMdFormat.format(selected.monthValue, selected.dayOfMonth) + suffix
        }
        HrvDetailTab.WEEK -> {
            val start = range.startDateKey.toLocalDate()
            val end = range.endDateKey.toLocalDate()
            dateRangeDashFormat.format(
                dateMdFormat.format(start.monthValue, start.dayOfMonth),
                dateMdFormat.format(end.monthValue, end.dayOfMonth)
            )
        }

        HrvDetailTab.MONTH -> dateMonthFormat.format(selected.monthValue)
    }
}

private fun shiftHrvSelectedDate(
    selectedDateKey: DateKey,
    selectedTab: HrvDetailTab,
    delta: Int
): DateKey {
    // plusMonths clamps to the last valid day: the 31st shifted into a 30-day month becomes the
    // 30th, and that day is what is then stored.
    val date = selectedDateKey.toLocalDate()
    val shifted = when (selectedTab) {
        HrvDetailTab.DAY -> date.plusDays(delta.toLong())
        HrvDetailTab.WEEK -> date.plusWeeks(delta.toLong())
        HrvDetailTab.MONTH -> date.plusMonths(delta.toLong())
    }
    return DateKey.fromLocalDate(shifted)
}

// Expects a "yyyy-MM-dd" key and renders it as "M/d".
private fun formatHrvMonthDay(dateKey: String): String {
    // Month and day are cut from fixed positions, and toInt drops leading zeros, so "03" becomes
    // 3.
    val month = dateKey.substring(5, 7).toInt()
    val day = dateKey.substring(8, 10).toInt()
    return "$month/${day}"
}

private fun hrvDateKeyToNoon(dateKey: String): Long {
    // Starts from a calendar set to now in the default time zone. Every field down to the
    // millisecond is then overwritten, so no part of the current time remains. Noon keeps the
    // result well inside the day, away from midnight edges.
    val calendar = Calendar.getInstance().apply {
        set(Calendar.YEAR, dateKey.substring(0, 4).toInt())
        set(Calendar.MONTH, dateKey.substring(5, 7).toInt() - 1)
        set(Calendar.DAY_OF_MONTH, dateKey.substring(8, 10).toInt())
        set(Calendar.HOUR_OF_DAY, 12)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    return calendar.timeInMillis
}
