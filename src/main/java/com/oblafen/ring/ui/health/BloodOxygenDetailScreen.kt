/*
 * Shows blood oxygen (SpO2) readings for one day, one Monday-to-Sunday week or one calendar month,
 * chosen through a shared date navigator. BloodOxygenDetailScreen keeps the selected date as three
 * int states, turns it into a date range with millisecond bounds, and uses that range to observe
 * either raw readings (day tab) or per-day summaries (week and month tabs) from the health
 * repository. In the month tab the daily summaries are also folded into weekly rows. The resulting
 * lists drive the hero card, the chart card with its Canvas line chart and tap-to-inspect tooltip,
 * and the expandable detail list. The private functions at the end are pure date, aggregation and
 * text helpers shared by these parts.
 */
package com.oblafen.ring.ui.health

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.flowOf
import java.time.LocalDate
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.draw.clip
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.dividerThin
import com.oblafen.ring.ui.theme.gold
import com.oblafen.ring.ui.theme.goldSoft
import com.oblafen.ring.ui.theme.surface2
import com.oblafen.ring.ui.theme.textSecondary
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import com.oblafen.ring.data.local.entity.BloodOxygenDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textTertiary
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.sp
import com.oblafen.ring.ui.theme.LocalRingColors
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.interaction.MutableInteractionSource
import java.time.DayOfWeek
import java.time.temporal.TemporalAdjusters
import java.util.Calendar

/**
 * All parameters are optional: without a MainViewModel the user and device come straight from the
 * app's repositories, without a NavHostController the back action does nothing, and initialDateKey
 * is read as ISO year-month-day text.
 */
@Composable
fun BloodOxygenDetailScreen(
    navController: NavHostController? = null,
    mainViewModel: MainViewModel? = null,
    initialDateKey: String? = null,
) {
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The application object is cast to RingApp once and kept across recompositions; the cast
    // throws if the application is of another class.
    val app = remember { ctx.applicationContext as RingApp }

    val repository = remember { app.healthRepository }

    // The user comes from the view model's flow when one is passed, otherwise from currentUser
    // with a null start value, so userId stays null until the first emission.
    val sharedUser = mainViewModel?.user?.collectAsStateWithLifecycle()
    val user by (sharedUser ?: app.userRepository.currentUser.collectAsState(initial = null))
    // Despite its name, this value serves as today's date: it caps the initial selection and marks
    // the day title as today.
    val selectedDateKey by app.appDateProvider.currentDateKey.collectAsStateWithLifecycle(lifecycleOwner.lifecycle)
    val settings by app.userSettingsProvider.settings.collectAsStateWithLifecycle(lifecycleOwner.lifecycle)

    val title = stringResource(R.string.bo_detail_title)
    val aboutTitle = stringResource(R.string.bo_detail_about_title)
    val aboutContent = stringResource(R.string.bo_detail_about_content)
    val dayPatternRaw = stringResource(R.string.detail_date_md_format)
    val todaySuffix = stringResource(R.string.detail_today_suffix)
    val weekRangePattern = stringResource(R.string.detail_date_range_dash_format)
    val monthPattern = stringResource(R.string.detail_date_month_format)

    var selectedTab by remember { mutableStateOf(BoDetailTab.DAY) }

    val today = selectedDateKey.toLocalDate()
    // A null or unparsable initialDateKey becomes an empty string that LocalDate.parse rejects,
    // and a date after today is dropped, so both cases fall back to today.
    val initialSelectedDate = remember(initialDateKey, today) {
        runCatching { LocalDate.parse(initialDateKey.orEmpty()) }
            .getOrNull()
            ?.takeIf { !it.isAfter(today) }
            ?: today
    }
    // These three states are keyed on the initial date, so a new initialDateKey or a change of day
    // resets the selection to it.
    var selectedYear by remember(initialSelectedDate) { mutableIntStateOf(initialSelectedDate.year) }
    // The month is stored zero-based, as Calendar uses it, and gets its +1 back wherever a
    // LocalDate is built.
    var selectedMonth by remember(initialSelectedDate) { mutableIntStateOf(initialSelectedDate.monthValue - 1) }
    var selectedDay by remember(initialSelectedDate) { mutableIntStateOf(initialSelectedDate.dayOfMonth) }
    // onSelectDate writes all three parts from one LocalDate, so the triple read here always forms
    // a real date and LocalDate.of does not throw.
    val selectedDate = remember(selectedYear, selectedMonth, selectedDay) {
        DateKey.fromLocalDate(java.time.LocalDate.of(selectedYear, selectedMonth + 1, selectedDay))
    }

    val userId = user?.userId
    // Without a view model the device id is loaded on the IO dispatcher for the current user; it
    // stays null while userId is null or the load has not finished, and both queries below stay
    // empty until then.
    val deviceId by (mainViewModel?.deviceId?.collectAsStateWithLifecycle()
        ?: produceState<String?>(null, userId) {
            if (userId != null) value = withContext(Dispatchers.IO) { loadAutoConnectDeviceId(app, userId) }
        })

    // settings.timezoneId is only a key here: a timezone setting change forces startTime and
    // endTime to be recomputed through the provider's startOfDay and endOfDay.
    val dateRange =remember(selectedDate, selectedTab, settings.timezoneId) {
        buildBloodOxygenDateRange(
            selectedDateKey = selectedDate,
            selectedTab = selectedTab,
            startOfDay = app.appDateProvider::startOfDay,
            endOfDay = app.appDateProvider::endOfDay,
        )
    }

    val headerTitle = remember(selectedDate,
        selectedDateKey,
        selectedTab,
        dateRange,
        dayPatternRaw,
        todaySuffix,
        weekRangePattern,
        monthPattern,) {
        buildBloodOxygenDateTitle(
            selectedTab = selectedTab,
            selectedDateKey = selectedDate,
            currentDateKey = selectedDateKey,
            range = dateRange,
            dateMdFormat = dayPatternRaw,
            todaySuffix = todaySuffix,
            dateRangeDashFormat = weekRangePattern,
            dateMonthFormat = monthPattern,
        )
    }

    val canGoNextPeriod = remember(selectedDate, selectedTab, selectedDateKey, settings.timezoneId) {
        val next = shiftBloodOxygenSelectedDate(selectedDate, selectedTab, 1)
        val nextRange = buildBloodOxygenDateRange(
            selectedDateKey = next,
            selectedTab = selectedTab,
            startOfDay = app.appDateProvider::startOfDay,
            endOfDay = app.appDateProvider::endOfDay,
        )
        !nextRange.startDateKey.toLocalDate().isAfter(selectedDateKey.toLocalDate())
    }

    // Only logs the query inputs, running again whenever any key changes; nothing is logged until
    // both user and device are known, and the device id is masked before it is written.
    LaunchedEffect(
        userId,
        deviceId,
        selectedTab,
        selectedDate,
        dateRange.startDateKey,
        dateRange.queryEndDateKey,
        dateRange.startTime,
        dateRange.endTime,
    ) {
        val u = userId
        val dev = deviceId
        if (u != null && dev != null) {
            AppLogger.d(
                TAG,
                "blood oxygen detail query: tab=$selectedTab, selectedDate=$selectedDate, " +
                    "range=${dateRange.startDateKey}..${dateRange.queryEndDateKey}, " +
                    "timeRange=${dateRange.startTime}..${dateRange.endTime}, " +
                    "user=$u, device=${AppLogger.maskMac(dev.orEmpty())}",
            )
        }
    }

    // Raw readings are observed only for the day tab; other tabs get an empty flow, so records is
    // empty there. The !! is needed because deviceId is a delegated property that Kotlin cannot
    // smart-cast, although the condition just checked it.
    val recordsFlow = remember(userId, deviceId, dateRange.startTime, dateRange.endTime, selectedTab) {
        if (selectedTab != BoDetailTab.DAY || userId == null || deviceId == null) {
            flowOf(emptyList())
        } else {
            repository.observeBloodOxygen(userId, deviceId!!, dateRange.startTime, dateRange.endTime)
        }
    }
    // The cache key repeats every remember key of recordsFlow, so results for different ranges,
    // devices or tabs never share an entry.
    val records by recordsFlow.collectHealthStateWithCache(
        cacheKey = "bo_records|$userId|$deviceId|${dateRange.startTime}|${dateRange.endTime}|$selectedTab",
        model = mainViewModel,
        initial = emptyList(),
    )

    // Daily summaries are observed only for the week and month tabs, between the inclusive start
    // and end date keys of the range.
    val summaryRangeFlow = remember(
        userId,
        deviceId,
        dateRange.startDateKey,
        dateRange.queryEndDateKey,
        selectedTab,
    ) {
        if (selectedTab == BoDetailTab.DAY || userId == null || deviceId == null) {
            flowOf(emptyList())
        } else {
            repository.observeBloodOxygenDailySummary(
                userId,
                deviceId!!,
                dateRange.startDateKey.value,
                dateRange.endDateKey.value,
            )
        }
    }
    // The cache key uses the exclusive query end, which is derived from the same range, so it
    // changes exactly when the inclusive end does.
    val summaryRange by summaryRangeFlow.collectHealthStateWithCache(
        cacheKey = "bo_summaries|$userId|$deviceId|${dateRange.startDateKey}|${dateRange.queryEndDateKey}|$selectedTab",
        model = mainViewModel,
        initial = emptyList(),
    )

    // Monthly week rows are built from daily summaries rather than the raw point timeline.
    val weeklySummaries = remember(summaryRange, selectedTab) {
        // Weekly rows exist only for the month tab; day and week tabs get an empty list.
        if (selectedTab != BoDetailTab.MONTH) {
            emptyList()
        } else {
            aggregateBloodOxygenWeeklySummaries(summaryRange)
        }
    }

    // Keyed on the tab, so switching tabs collapses the detail list again.
    var showDetails by remember(selectedTab) { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BGMain),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(10.dp))
            RingTopBar(
                title = title,
                onBack = { navController?.popBackStack() },
                horizontalPadding = 0.dp)
            Spacer(modifier = Modifier.height(8.dp))

            // Both this mapping and the one in onPeriodChange cover the three tabs; a new tab
            // needs an entry in each.
            val selectedPeriod = when (selectedTab) {
                BoDetailTab.DAY -> HealthDatePeriod.DAY
                BoDetailTab.WEEK -> HealthDatePeriod.WEEK
                BoDetailTab.MONTH -> HealthDatePeriod.MONTH
            }

            // Changing the period keeps the selected date, so the new range is built around it,
            // for example the week or month that contains the chosen day.
            HealthDateRangeNavigator(
                selectedPeriod = selectedPeriod,
                selectedDateKey = selectedDate,
                todayDateKey = selectedDateKey,
                onPeriodChange = { period ->
                    selectedTab = when (period) {
                        HealthDatePeriod.DAY -> BoDetailTab.DAY
                        HealthDatePeriod.WEEK -> BoDetailTab.WEEK
                        HealthDatePeriod.MONTH -> BoDetailTab.MONTH
                    }
                },
                onSelectDate = { dateKey ->
                    val date = dateKey.toLocalDate()
                    selectedYear = date.year
                    selectedMonth = date.monthValue - 1
                    selectedDay = date.dayOfMonth
                },
            )

            // The hero card is shown only for the day tab, so it is always built in day mode here,
            // where summaryRange is empty anyway.
            if (selectedTab == BoDetailTab.DAY) {
                Spacer(modifier = Modifier.height(16.dp))
                BoHeroCard(
                    records = records,
                    summaries = summaryRange,
                    isDayView = true,
                )
            }
            
            Spacer(modifier = Modifier.height(16.dp))
            // The chart gets every list and picks the one that matches selectedTab; the others are
            // empty for that tab.
            BoChartCard(
                records = records,
                summaries = summaryRange,
                weeklySummaries = weeklySummaries,
                startTime = dateRange.startTime,
                endTime = dateRange.endTime,
                selectedTab = selectedTab,
            )

            Spacer(modifier = Modifier.height(16.dp))
            BloodOxygenDetailList(
                tab = selectedTab,
                records = records,
                dailySummaries = summaryRange,
                weeklySummaries = weeklySummaries,
                expanded = showDetails,
                onToggle = { showDetails = !showDetails }
            )
            
            Spacer(modifier = Modifier.height(18.dp))
            InfoBlock(aboutTitle, aboutContent)
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

private const val TAG = "BloodOxygenDetail"
private const val BLOOD_OXYGEN_DAY_MS = 24L * 60L * 60L * 1000L

/**
 * Plain reads and writes on the state holders, letting the date shift below run outside
 * composition.
 */
private fun selectedTab(state: MutableState<BoDetailTab>): BoDetailTab = state.value

private fun yearValue(state: MutableIntState): Int = state.intValue

private fun monthValue(state: MutableIntState): Int = state.intValue

private fun dayValue(state: MutableIntState): Int = state.intValue

private fun flagValue(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setYear(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setMonth(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setDay(state: MutableIntState, value: Int) {
    state.intValue = value
}

// Moves the selection by [delta] periods; a forward shift is ignored once the new period would start after today.
private fun shiftPeriod(
    selectedDateKey: DateKey,
    app: RingApp,
    tabState: MutableState<BoDetailTab>,
    todayState: State<DateKey>,
    yearState: MutableIntState,
    monthState: MutableIntState,
    dayState: MutableIntState,
    delta: Int,
) {
    // Backward shifts are always applied; a forward shift is checked first. Example: on the day
    // tab with today selected, the next day starts after today, so nothing changes.
    val next = shiftBloodOxygenSelectedDate(selectedDateKey, selectedTab(tabState), delta)
    if (delta > 0) {
        val range = buildBloodOxygenDateRange(
            next,
            selectedTab(tabState),
            app.appDateProvider::startOfDay,
            app.appDateProvider::endOfDay,
        )
        if (range.startDateKey.toLocalDate().isAfter(todayState.value.toLocalDate())) {
            return
        }
    }
    // Writes the three parts from one LocalDate, keeping the month zero-based as the screen
    // expects.
    val parsed = next.toLocalDate()
    setYear(yearState, parsed.year)
    setMonth(monthState, parsed.monthValue - 1)
    setDay(dayState, parsed.dayOfMonth)
}

// ── Tab selector ─────────────────────────────────────────────────────────────

@Composable
fun BoTabSelector(selectedTab: BoDetailTab, onTabSelected: (BoDetailTab) -> Unit) {
    // Draws one equal-width cell per BoDetailTab entry in declaration order; the selected cell
    // gets the soft gold background and gold text, and a tap reports that tab to the caller.
    val todayLabel = stringResource(R.string.detail_today)
    val weekLabel = stringResource(R.string.detail_this_week)
    val monthLabel = stringResource(R.string.detail_this_month)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.md)
            .background(surface2)
            .border(width = 1.dp, color = dividerThin, shape = RingRadius.md)
            .padding(4.dp),
    ) {
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            BoDetailTab.entries.forEach { tab ->
                val selected = tab == selectedTab
                val label = when (tab) {
                    BoDetailTab.DAY -> todayLabel
                    BoDetailTab.WEEK -> weekLabel
                    BoDetailTab.MONTH -> monthLabel
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RingRadius.md)
                        .then(if (selected) Modifier.background(goldSoft) else Modifier)
                        .clickable { onTabSelected(tab) }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        style = MaterialTheme.typography.labelMedium,
                        color = if (selected) gold else textSecondary,
                    )
                }
            }
        }
    }
}

// Hero card with the SpO2 range on the left and the latest reading (day view)
// or the latest daily average (multi-day view) on the right.
@Composable
fun BoHeroCard(
    records: List<BloodOxygenEntity>,
    summaries: List<BloodOxygenDailySummaryEntity> = emptyList(),
    isDayView: Boolean = true
) {
    val latestFormat = stringResource(R.string.detail_latest_format)
    val avgFormat = stringResource(R.string.detail_avg_format)
    val rangeLabel = stringResource(R.string.detail_range)

    // Day mode takes min and max over the raw readings, falling back to 95 and 99 when there are
    // none; the sorted copy only picks the latest reading by timestamp.
    val data = if (isDayView) {
        val sorted = remember(records) { records.sortedBy { it.timestamp } }
        val latest = sorted.lastOrNull()
        val fmt = rememberAppTimeFormatter()
        BoHeroData(
            rangeMin = records.minOfOrNull { it.spo2 } ?: 95,
            rangeMax = records.maxOfOrNull { it.spo2 } ?: 99,
            latestValue = latest?.spo2?.toString() ?: "--",
            latestLabel = String.format(latestFormat, latest?.let { fmt.formatTime(it.timestamp) } ?: "--:--")
        )
    } else {
        // Multi-day mode sorts summaries by date key text; the substring offsets below expect
        // year, month and day as fixed-width parts separated by dashes, and with that layout text
        // order equals date order.
        val sorted = remember(summaries) { summaries.sortedBy { it.dateKey } }
        val latest = sorted.lastOrNull()
        BoHeroData(
            rangeMin = summaries.minOfOrNull { it.minSpo2 } ?: 95,
            rangeMax = summaries.maxOfOrNull { it.maxSpo2 } ?: 99,
            latestValue = latest?.avgSpo2?.toString() ?: "--",
            latestLabel = latest?.let { s -> String.format(avgFormat, s.dateKey.substring(5, 7) + "/" + s.dateKey.substring(8, 10)) } ?: "--/--"
        )
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, dividerThin, RingRadius.lg)
    ) {
        // IntrinsicSize.Min gives the row the taller column's height, so the 1 dp divider's
        // fillMaxHeight spans the whole card.
        Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .background(surface2)
                    .padding(horizontal = 14.dp, vertical = 16.dp)
            ) {
                Text(
                    text = rangeLabel,
                    color = textTertiary,
                    style = MaterialTheme.typography.labelMedium
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        text = data.rangeMin.toString(),
                        color = textPrimary,
                        style = MaterialTheme.typography.headlineLarge
                    )
                    Text(
                        text = "—",
                        modifier = Modifier.padding(horizontal = 2.dp),
                        color = textTertiary,
                        style = MaterialTheme.typography.headlineMedium
                    )
                    Text(
                        text = data.rangeMax.toString(),
                        color = textPrimary,
                        style = MaterialTheme.typography.headlineLarge
                    )
                    Text(
                        text = "%",
                        modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
                        color = gold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(dividerThin)
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .background(surface2)
                    .padding(horizontal = 14.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                Text(
                    text = data.latestLabel,
                    color = textTertiary,
                    style = MaterialTheme.typography.labelMedium
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        text = data.latestValue,
                        color = textPrimary,
                        style = MaterialTheme.typography.headlineLarge
                    )
                    Text(
                        text = "%",
                        modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
                        color = gold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}

/**
 * Builds the chart points for the active tab, draws the line chart over the range's millisecond
 * bounds and adds five evenly spaced axis labels below it.
 */
@Composable
private fun BoChartCard(
    records: List<BloodOxygenEntity>,
    summaries: List<BloodOxygenDailySummaryEntity> = emptyList(),
    weeklySummaries: List<BloodOxygenWeeklySummary> = emptyList(),
    startTime: Long,
    endTime: Long,
    selectedTab: BoDetailTab = BoDetailTab.DAY,
) {
    val sortedRecords = remember(records) { records.sortedBy { it.timestamp } }
    val sortedSummaries = remember(summaries) { summaries.sortedBy { it.dateKey } }
    val sortedWeekly = remember(weeklySummaries) { weeklySummaries.sortedBy { it.startTime } }
    val formatter = rememberAppTimeFormatter()

    val trendTitle = when (selectedTab) {
        BoDetailTab.DAY -> stringResource(R.string.bo_detail_trend_label)
        BoDetailTab.WEEK -> stringResource(R.string.detail_daily_avg_trend)
        BoDetailTab.MONTH -> stringResource(R.string.detail_weekly_avg_trend)
    }

    // Day points are raw readings; week points are one per day at that day's noon with a month-day
    // label; month points are weekly averages at the week's midpoint.
    val chartPoints = remember(selectedTab, sortedRecords, sortedSummaries, sortedWeekly) {
        when (selectedTab) {
            BoDetailTab.DAY -> sortedRecords.map { BloodOxygenChartPoint(it.timestamp, it.spo2, formatter.formatTime(it.timestamp)) }
            // substring(5) drops the year and its dash, leaving the month-day part as the label.
            BoDetailTab.WEEK -> sortedSummaries.map { s -> BloodOxygenChartPoint(bloodOxygenDateKeyToNoon(s.dateKey), s.avgSpo2, s.dateKey.substring(5)) }
            // The midpoint is weekStart plus 3.5 days, Monday 00:00 plus 84 hours, which is
            // Thursday noon. Weeks with no average become 0 and are filtered out; a week starting
            // before the 1st can have its midpoint before startTime, and the chart then pins that
            // point to the left edge.
            BoDetailTab.MONTH -> sortedWeekly.map { w -> BloodOxygenChartPoint((w.startTime + w.endTime) / 2, w.avgSpo2 ?: 0, w.label) }.filter { it.spo2 > 0 }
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
            trendTitle,
            style = MaterialTheme.typography.titleSmall,
            color = textPrimary,
        )
        Spacer(Modifier.height(8.dp))

        Box(
            Modifier
                .fillMaxWidth()
                .height(180.dp),
        ) {
            BloodOxygenLineChart(
                points = chartPoints,
                startTime = startTime,
                endTime = endTime,
            )
        }

        Spacer(Modifier.height(6.dp))

        // Axis labels: time of day for ranges up to a day, weekday up to a week, otherwise month/day.
        val durationMs = endTime - startTime
        val tickCount = 5
        val labels = (0 until tickCount).map { i ->
            val cal = java.util.Calendar.getInstance().also { it.timeInMillis = startTime + i * durationMs / (tickCount - 1) }
            when {
                // 86,400,000 ms is 24 hours and 604,800,000 ms is seven days; the month range
                // exceeds both and uses month/day labels.
                durationMs <= 86_400_000L -> formatter.formatTime(cal.timeInMillis)
                durationMs <= 604_800_000L -> {
                    val names = arrayOf(
                        stringResource(R.string.detail_weekday_sun),
                        stringResource(R.string.detail_weekday_mon),
                        stringResource(R.string.detail_weekday_tue),
                        stringResource(R.string.detail_weekday_wed),
                        stringResource(R.string.detail_weekday_thu),
                        stringResource(R.string.detail_weekday_fri),
                        stringResource(R.string.detail_weekday_sat),
                    )
                    // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so
                    // subtracting 1 indexes the array that starts with Sunday.
                    names[cal.get(java.util.Calendar.DAY_OF_WEEK) - 1]
                }
                else -> "${cal.get(java.util.Calendar.MONTH) + 1}/${cal.get(java.util.Calendar.DAY_OF_MONTH)}"
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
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

// Blood oxygen line chart composable and the helpers that map time and
// saturation values onto the chart area.
@Composable
private fun BloodOxygenLineChart(
    points: List<BloodOxygenChartPoint>,
    startTime: Long,
    endTime: Long
) {
    // Keyed on points, so new data clears any selected point.
    val selectedPoint = remember(points) { mutableStateOf<BloodOxygenChartPoint?>(null) }
    val yLabels = remember { listOf(100, 95, 90, 85) }

    Box(modifier = Modifier.fillMaxSize()) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(points, startTime, endTime) {
                    detectTapGestures { tap ->
                        val leftPadPx = 30.dp.toPx()
                        val rightPadPx = 0f
                        val topPadPx = 8.dp.toPx()
                        val bottomPadPx = 12.dp.toPx()
                        val W = (size.width - leftPadPx - rightPadPx).coerceAtLeast(1f)
                        val H = (size.height - topPadPx - bottomPadPx).coerceAtLeast(1f)
                        val span = (endTime - startTime).toFloat().coerceAtLeast(1f)
                        fun xFor(ts: Long): Float = leftPadPx + ((ts - startTime) / span).coerceIn(0f, 1f) * W
                        // Maps 85–100 % from the bottom to the top of the chart area, clamping
                        // outside values. Example: 95 gives topPad + H × (1 − 10/15), one third of
                        // the height down from the top.
                        fun yFor(value: Float): Float = topPadPx + H * (1f - (value.coerceIn(85f, 100f) - 85f) / 15f)

                        var nearest: BloodOxygenChartPoint? = null
                        var bestDistance = Float.MAX_VALUE
                        points.forEach { point ->
                            val xp = xFor(point.timestamp)
                            val yp = yFor(point.spo2.toFloat())
                            val dx = tap.x - xp
                            val dy = tap.y - yp
                            // Squared distance avoids a square root; it is compared with 24 dp
                            // squared. With no points, or a tap farther than 24 dp from all of
                            // them, the selection is cleared.
                            val distance = dx * dx + dy * dy
                            if (distance < bestDistance) {
                                bestDistance = distance
                                nearest = point
                            }
                        }
                        val thresholdSq = 24.dp.toPx() * 24.dp.toPx()
                        selectedPoint.value = if (bestDistance <= thresholdSq) nearest else null
                    }
                }
        ) {
            val leftPad = 30.dp.toPx()
            val rightPad = 0f
            val topPad = 8.dp.toPx()
            val bottomPad = 12.dp.toPx()
            val chartW = (size.width - leftPad - rightPad).coerceAtLeast(1f)
            val chartH = (size.height - topPad - bottomPad).coerceAtLeast(1f)
            val timeSpan = (endTime - startTime).toFloat().coerceAtLeast(1f)
            fun xFor(ts: Long): Float = leftPad + ((ts - startTime) / timeSpan).coerceIn(0f, 1f) * chartW
            fun yFor(value: Float): Float = topPad + chartH * (1f - (value.coerceIn(85f, 100f) - 85f) / 15f)
            // A platform Paint is needed because the y labels are drawn through the native canvas.
            val label = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
            label.color = textTertiary.toArgb()
            label.textSize = 9.sp.toPx()

            // Grid + y axis labels.
            yLabels.forEach { spo ->
                val y = yFor(spo.toFloat())
                drawLine(
                    color = dividerThin.copy(alpha = 0.3f),
                    start = Offset(leftPad, y),
                    end = Offset(size.width, y),
                    strokeWidth = 0.5f
                )
                // Adding a third of the text size lowers the baseline so the label sits about
                // centred on its grid line.
                drawContext.canvas.nativeCanvas.drawText(
                    spo.toString(), 0f, y + label.textSize / 3f, label
                )
            }
            // Dashed reference line at 95%.
            val ref95 = yFor(95f)
            drawLine(
                color = gold.copy(alpha = 0.35f),
                start = Offset(leftPad, ref95),
                end = Offset(size.width, ref95),
                strokeWidth = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx()))
            )

            // The curve and fill need at least two points; a single point is drawn only as a dot
            // below.
            if (points.size >= 2) {
                val linePath = Path()
                val fillPath = Path()
                val prevX = xFor(points[0].timestamp)
                val prevY = yFor(points[0].spo2.toFloat())
                linePath.moveTo(prevX, prevY)
                // The fill path starts on the baseline under the first point, so closing it later
                // encloses the area beneath the curve.
                fillPath.moveTo(prevX, topPad + chartH)
                fillPath.lineTo(prevX, prevY)
                for (i in 1 until points.size) {
                    val pointA = points[i - 1]
                    val pointB = points[i]
                    val ax = xFor(pointA.timestamp)
                    val ay = yFor(pointA.spo2.toFloat())
                    val bx = xFor(pointB.timestamp)
                    val by = yFor(pointB.spo2.toFloat())
                    // Each step curves toward the midpoint of two neighbours, with the earlier
                    // point as control, so the line passes through the first and last points and
                    // the midpoints between the others. The last step adds a straight segment to
                    // the final point.
                    val cx = (ax + bx) / 2f
                    val cy = (ay + by) / 2f
                    linePath.quadraticBezierTo(ax, ay, cx, cy)
                    fillPath.quadraticBezierTo(ax, ay, cx, cy)
                    if (i == points.lastIndex) {
                        linePath.lineTo(bx, by)
                        fillPath.lineTo(bx, by)
                    }
                }
                // Drops from the last point to the baseline; close() then returns along the
                // baseline to the start.
                fillPath.lineTo(xFor(points.last().timestamp), topPad + chartH)
                fillPath.close()
                drawPath(
                    path = fillPath,
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            gold.copy(alpha = 0.40f),
                            gold.copy(alpha = 0.15f),
                            gold.copy(alpha = 0.02f)
                        )
                    )
                )
                drawPath(
                    path = linePath,
                    color = gold,
                    style = Stroke(width = 2.dp.toPx())
                )
            }

            points.forEach { point ->
                val selected = selectedPoint.value?.timestamp == point.timestamp
                drawCircle(
                    color = gold,
                    radius = if (selected) 4.5f.dp.toPx() else 3.dp.toPx(),
                    center = Offset(xFor(point.timestamp), yFor(point.spo2.toFloat()))
                )
            }
            selectedPoint.value?.let { point ->
                val sx = xFor(point.timestamp)
                val sy = yFor(point.spo2.toFloat())
                drawLine(
                    color = gold.copy(alpha = 0.7f),
                    start = Offset(sx, topPad),
                    end = Offset(sx, topPad + chartH),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f))
                )
                drawCircle(color = gold, radius = 4.5f.dp.toPx(), center = Offset(sx, sy))
            }
        }

        // The tooltip is a composable over the canvas, fixed at the top-end corner rather than
        // beside the point.
        selectedPoint.value?.let { point ->
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(y = 6.dp)
                    .background(
                        color = LocalRingColors.current.tooltipBg.copy(alpha = 0.86f),
                        shape = RingRadius.sm
                    )
                    .padding(horizontal = 10.dp, vertical = 7.dp)
            ) {
                Text(
                    text = "${point.label}  ${point.spo2}%",
                    color = LocalRingColors.current.tooltipText,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Builds a row list for the active tab and shows it under a header that toggles expansion; the
 * rows are computed even while the list is collapsed.
 */
@Composable
private fun BloodOxygenDetailList(
    tab: BoDetailTab,
    records: List<BloodOxygenEntity>,
    dailySummaries: List<BloodOxygenDailySummaryEntity>,
    weeklySummaries: List<BloodOxygenWeeklySummary>,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    val formatter = rememberAppTimeFormatter()
    val maxFormat = stringResource(R.string.health_stat_max_format)
    val minFormat = stringResource(R.string.health_stat_min_format)
    val countFormat = stringResource(R.string.detail_count_format)
    val noStatistics = stringResource(R.string.detail_no_statistics)
    val details = stringResource(R.string.detail_details)
    val collapse = stringResource(R.string.detail_collapse)
    val expand = stringResource(R.string.detail_expand)
    val noData = stringResource(R.string.detail_no_data)
    val detailItems = remember(tab, records, dailySummaries, weeklySummaries, maxFormat, minFormat, countFormat, noStatistics, formatter) {
        when (tab) {
            // Day rows are deduplicated raw readings, newest first, with an empty subtitle that
            // the row then hides.
            BoDetailTab.DAY -> records.deduplicateBloodOxygenRecords()
                .sortedByDescending { it.timestamp }
                .map { BloodOxygenDetailItem(it.timestamp, formatter.formatTime(it.timestamp), it.spo2, "") }

            // Week rows are one per daily summary, newest date first; a max or min of 0 becomes
            // null so it is left out of the subtitle.
            BoDetailTab.WEEK -> dailySummaries
                .sortedByDescending { it.dateKey }
                .map {
                    BloodOxygenDetailItem(
                        bloodOxygenDateKeyToNoon(it.dateKey),
                        // Drops the year part of the date key
                        it.dateKey.substring(5),
                        it.avgSpo2,
                        buildBloodOxygenSummarySub(
                            maxSpo2 = it.maxSpo2.takeIf { value -> value > 0 },
                            minSpo2 = it.minSpo2.takeIf { value -> value > 0 },
                            count = it.count,
                            maxFormat = maxFormat,
                            minFormat = minFormat,
                            countFormat = countFormat,
                            noStatistics = noStatistics,
                        ),
                    )
                }

            // Month rows are one per weekly summary, newest week first; a missing average becomes
            // 0, which the row shows as "--".
            BoDetailTab.MONTH -> weeklySummaries
                .sortedByDescending { it.startTime }
                .map {
                    BloodOxygenDetailItem(
                        it.startTime,
                        it.label,
                        it.avgSpo2 ?: 0,
                        buildBloodOxygenSummarySub(
                            maxSpo2 = it.maxSpo2,
                            minSpo2 = it.minSpo2,
                            count = it.count,
                            maxFormat = maxFormat,
                            minFormat = minFormat,
                            countFormat = countFormat,
                            noStatistics = noStatistics,
                        ),
                    )
                }
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, dividerThin, RingRadius.lg)
            .background(surface2)
            .animateContentSize()
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // indication = null turns off the ripple on the header tap; the click still toggles.
        val interaction = remember { MutableInteractionSource() }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RingRadius.sm)
                .clickable(interactionSource = interaction, indication = null, onClick = { onToggle() }),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = details,
                style = MaterialTheme.typography.titleSmall,
                color = textPrimary,
            )
            Text(
                text = if (expanded) collapse else expand,
                style = MaterialTheme.typography.labelSmall,
                color = textTertiary,
            )
        }
        if (expanded) {
            Spacer(modifier = Modifier.height(10.dp))
            if (detailItems.isEmpty()) {
                Text(
                    text = noData,
                    style = MaterialTheme.typography.labelMedium,
                    color = textTertiary,
                )
            } else {
                detailItems.forEachIndexed { index, item ->
                    BloodOxygenDetailListRow(item)
                    // Spacing goes only between rows, not after the last one.
                    if (index != detailItems.lastIndex) Spacer(modifier = Modifier.height(14.dp))
                }
            }
        }
    }
}

@Composable
private fun BloodOxygenDetailListRow(item: BloodOxygenDetailItem)
{
    Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                    text = item.title,
                    color = textPrimary,
                    style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(3.dp))
            // The subtitle line is left out when blank; the 3 dp spacer above it stays either way.
            if (item.sub.isNotBlank()) {
                Text(
                        text = item.sub,
                        color = textTertiary,
                        style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                    text = if (item.value > 0) item.value.toString() else "--",
                    color = textPrimary,
                    style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.width(3.dp))
            Text(
                    text = "%",
                    color = textTertiary,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(bottom = 3.dp),
            )
        }
    }
}

// Keeps one record per timestamp: the most recently updated, then created, then highest local id.
private fun List<BloodOxygenEntity>.deduplicateBloodOxygenRecords(): List<BloodOxygenEntity>
{
    // groupBy keeps the order in which each timestamp first appears, and every group holds at
    // least one record, so maxWith always has an element to return.
    return this.groupBy { it.timestamp }
            .map { (_, group) ->
                group.maxWith(
                        compareBy<BloodOxygenEntity> { it.updatedAt }
                                .thenBy { it.createdAt }
                                .thenBy { it.localId }
                )
            }
}

/**
 * Day covers just the selected date, week runs from the Monday on or before it to the following
 * Sunday, and month runs from the 1st to lengthOfMonth. The query end is the day after the
 * inclusive end. Example: a Wednesday on the week tab gives the Monday two days earlier to the
 * Sunday four days later, with the next Monday as query end.
 */
private fun buildBloodOxygenDateRange(
        selectedDateKey: DateKey,
        selectedTab: BoDetailTab,
        startOfDay: (DateKey) -> Long,
        endOfDay: (DateKey) -> Long,
): BloodOxygenDateRange
{
    val selectedDate = selectedDateKey.toLocalDate()
    val rangeStartDateKey = when (selectedTab) {
        BoDetailTab.DAY -> selectedDateKey
        BoDetailTab.WEEK -> DateKey.fromLocalDate(
                selectedDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        )
        BoDetailTab.MONTH -> DateKey.fromLocalDate(selectedDate.withDayOfMonth(1))
    }
    val rangeEndDateKey = when (selectedTab) {
        BoDetailTab.DAY -> selectedDateKey
        BoDetailTab.WEEK -> rangeStartDateKey.plusDays(6)
        BoDetailTab.MONTH -> DateKey.fromLocalDate(
                selectedDate.withDayOfMonth(selectedDate.lengthOfMonth())
        )
    }
    val rangeEndExclusiveDateKey = rangeEndDateKey.plusDays(1)

    return BloodOxygenDateRange(
            startDateKey = rangeStartDateKey,
            endDateKey = rangeEndDateKey,
            queryEndDateKey = rangeEndExclusiveDateKey,
            startTime = startOfDay(rangeStartDateKey),
            endTime = endOfDay(rangeEndDateKey),
    )
}

/**
 * Groups daily summaries by the millisecond start of their Monday-based week, sorts the weeks in
 * ascending order and builds one weighted summary per week.
 */
private fun aggregateBloodOxygenWeeklySummaries(
    dailySummaries: List<BloodOxygenDailySummaryEntity>,
): List<BloodOxygenWeeklySummary> {
    if (dailySummaries.isEmpty()) return emptyList()
    return dailySummaries
        // Group each day under the Monday 00:00 that starts its week
        .groupBy { summary ->
            Calendar.getInstance().apply {
                // Starting from noon keeps the day inside its own date before the calendar moves
                // to Monday 00:00.
                timeInMillis = bloodOxygenDateKeyToNoon(summary.dateKey)
                // firstDayOfWeek is set before DAY_OF_WEEK so the jump stays within a
                // Monday-to-Sunday week: a Sunday maps to the Monday six days earlier, not the
                // next one.
                firstDayOfWeek = Calendar.MONDAY
                set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
        }
        .toSortedMap()
        .map { (weekStart, summaries) ->
            val sortedSummaries = summaries.sortedBy { it.dateKey }
            BloodOxygenWeeklySummary(
                startTime = weekStart,
                endTime = weekStart + 7 * 24 * 60 * 60 * 1000,
                label = buildBloodOxygenWeekLabel(
                    startDateKey = sortedSummaries.first().dateKey,
                    endDateKey = sortedSummaries.last().dateKey,
                ),
                avgSpo2 = weightedBloodOxygenAverage(
                    sortedSummaries.mapNotNull { summary ->
                        summary.avgSpo2.takeIf { it > 0 }?.let { it to summary.count.coerceAtLeast(1) }
                    },
                ),
                maxSpo2 = sortedSummaries.mapNotNull { summary -> summary.maxSpo2.takeIf { it > 0 } }.maxOrNull(),
                minSpo2 = sortedSummaries.mapNotNull { summary -> summary.minSpo2.takeIf { it > 0 } }.minOrNull(),
                count = sortedSummaries.sumOf { summary -> summary.count },
            )
        }
}

// Average of (value, weight) pairs, or null when the total weight is not positive
private fun weightedBloodOxygenAverage(values: List<Pair<Int, Int>>): Int? {
    // Example: (97, 10) and (95, 30) give (970 + 2850) / 40 = 95.5, which toInt truncates to 95.
    // An empty list has weight 0 and gives null.
    val count = values.sumOf { it.second }
    if (count <= 0) return null
    return values.sumOf { it.first * it.second }.toFloat().div(count).toInt()
}

/**
 * Joins the max, min and count parts that are present with " · "; nulls and a zero count are
 * skipped, and if nothing remains only the no-statistics text is returned.
 */
private fun buildBloodOxygenSummarySub(
    maxSpo2: Int?,
    minSpo2: Int?,
    count: Int,
    maxFormat: String,
    minFormat: String,
    countFormat: String,
    noStatistics: String,
): String {
    return buildList {
        maxSpo2?.let { add(maxFormat.format(it)) }
        minSpo2?.let { add(minFormat.format(it)) }
        if (count > 0) add(countFormat.format(count))
    }.ifEmpty { listOf(noStatistics) }.joinToString(" · ")
}

/**
 * Joins the month/day form of both keys with " - ", for example month "03" day "07" and month "03"
 * day "13" give "3/7 - 3/13".
 */
private fun buildBloodOxygenWeekLabel(startDateKey: String, endDateKey: String): String {
    return formatBloodOxygenMonthDay(startDateKey) + " - " + formatBloodOxygenMonthDay(endDateKey)
}

/**
 * The day title passes month and day as ints to the pattern and appends the today suffix only when
 * the date equals the current date key; the week title formats both range ends into the dash
 * pattern; the month title passes only the month number.
 */
private fun buildBloodOxygenDateTitle(
    selectedTab: BoDetailTab,
    selectedDateKey: DateKey,
    currentDateKey: DateKey,
    range: BloodOxygenDateRange,
    dateMdFormat: String,
    todaySuffix: String,
    dateRangeDashFormat: String,
    dateMonthFormat: String,
): String = when (selectedTab) {
    BoDetailTab.DAY -> {
        val date = selectedDateKey.toLocalDate()
        val title = dateMdFormat.format(date.monthValue, date.dayOfMonth)
        if (selectedDateKey == currentDateKey) "$title $todaySuffix" else title
    }
    BoDetailTab.WEEK -> {
        val start = range.startDateKey.toLocalDate()
        val end = range.endDateKey.toLocalDate()
        dateRangeDashFormat.format(
            dateMdFormat.format(start.monthValue, start.dayOfMonth),
            dateMdFormat.format(end.monthValue, end.dayOfMonth),
        )
    }
    BoDetailTab.MONTH -> dateMonthFormat.format(selectedDateKey.toLocalDate().monthValue)
}

/**
 * Moves the date by delta days, weeks or months according to the tab. plusMonths clamps to the
 * month's end, so the 31st moved into a 30-day month lands on the 30th.
 */
private fun shiftBloodOxygenSelectedDate(
    selectedDateKey: DateKey,
    selectedTab: BoDetailTab,
    delta: Int,
): DateKey {
    val current = selectedDateKey.toLocalDate()
    val shifted = when (selectedTab) {
        BoDetailTab.DAY -> current.plusDays(delta.toLong())
        BoDetailTab.WEEK -> current.plusWeeks(delta.toLong())
        BoDetailTab.MONTH -> current.plusMonths(delta.toLong())
    }
    return DateKey.fromLocalDate(shifted)
}

private fun formatBloodOxygenMonthDay(dateKey: String): String {
    // toInt drops leading zeros, so month "03" and day "07" become "3/7".
    val month = dateKey.substring(5, 7).toInt()
    val day = dateKey.substring(8, 10).toInt()
    return "$month/$day"
}

/**
 * Converts a date key to 12:00 on that day in the device's default timezone; the month goes back
 * to zero-based for Calendar.
 */
private fun bloodOxygenDateKeyToNoon(dateKey: String): Long {
    val calendar = Calendar.getInstance()
    calendar.set(
        dateKey.substring(0, 4).toInt(),
        dateKey.substring(5, 7).toInt() - 1,
        dateKey.substring(8, 10).toInt(),
        12,
        0,
        0,
    )
    // Calendar.set with date and time fields leaves the milliseconds from the current time in
    // getInstance, so they are cleared here; otherwise two calls for the same key could differ by
    // up to 999 ms.
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.timeInMillis
}
