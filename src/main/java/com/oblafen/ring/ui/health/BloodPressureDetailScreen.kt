/*
 * Shows one user's blood pressure for a selected day, week or month, as a stats row, a trend chart
 * and a collapsible detail list. The selected tab and the year, 0-based month and day are held in
 * Compose state. They form a DateKey, which buildBloodPressureDateRange turns into a date range
 * and a millisecond range through the app date provider. The day tab observes raw readings over
 * the millisecond range, and the week and month tabs observe daily summaries over the date-key
 * range. The flow for any tab that does not apply is replaced by an empty one. On the month tab,
 * the daily summaries are also grouped into Monday-based weeks before they reach the chart and the
 * list.
 */
package com.oblafen.ring.ui.health

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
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
import com.oblafen.ring.data.local.entity.BloodPressureEntity
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.common.HealthDatePeriod
import com.oblafen.ring.ui.common.HealthDateRangeNavigator
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.theme.BGMain
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textSecondary
import com.oblafen.ring.ui.theme.textTertiary
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.clip
import com.oblafen.ring.data.local.entity.BloodPressureDailySummaryEntity
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.dividerThin
import com.oblafen.ring.ui.theme.gold
import com.oblafen.ring.ui.theme.infoBlue
import com.oblafen.ring.ui.theme.surface2
import java.util.Calendar
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.input.pointer.pointerInput
import com.oblafen.ring.ui.theme.LocalRingColors
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import java.time.DayOfWeek
import java.time.temporal.TemporalAdjusters
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Log tag for the query trace written by the LaunchedEffect in BloodPressureDetailScreen.
 */
private const val TAG = "BpDetail"

@Composable
fun BloodPressureDetailScreen(
    navController: NavHostController? = null,
    mainViewModel: MainViewModel? = null,
) {
    val context = LocalContext.current
    // The cast needs the application class to be RingApp; any other class throws
    // ClassCastException on first composition.
    val app = remember { context.applicationContext as RingApp }
    val repository = remember { app.healthRepository }
    // The ViewModel's user flow is used when a ViewModel is passed; otherwise the repository flow
    // is collected, starting from null until it emits.
    val currentUser by (mainViewModel?.user?.collectAsStateWithLifecycle()
        ?: app.userRepository.currentUser.collectAsState(initial = null))
    val lifecycleOwner = LocalLifecycleOwner.current
    // Today's DateKey comes from the app date provider, so a day rollover while the screen is open
    // recomposes with the new date.
    val todayDateKey by app.appDateProvider.currentDateKey
        .collectAsStateWithLifecycle(lifecycle = lifecycleOwner.lifecycle)
    val settings by app.userSettingsProvider.settings
        .collectAsStateWithLifecycle(lifecycle = lifecycleOwner.lifecycle)

    var selectedTab by remember { mutableStateOf(BpDetailTab.DAY) }
    // The three selection ints are seeded from today only once, because remember has no key, so a
    // later change of today does not move the selection.
    val todayDate = todayDateKey.toLocalDate()
    // 月份按 0 起计保存
    var selectedYear by remember { mutableIntStateOf(todayDate.year) }
    // Example: for March, monthValue 3 is stored as 2, and the +1 below turns it back into 3 for
    // LocalDate.of.
    var selectedMonth by remember { mutableIntStateOf(todayDate.monthValue - 1) }
    var selectedDay by remember { mutableIntStateOf(todayDate.dayOfMonth) }
    // LocalDate.of throws for an impossible day such as the 31st of a 30-day month. The navigator
    // callback writes all three parts from one valid LocalDate in a single callback, so this
    // recomputation sees a consistent date.
    val selectedDateKey = remember(selectedYear, selectedMonth, selectedDay) {
        DateKey.fromLocalDate(LocalDate.of(selectedYear, selectedMonth + 1, selectedDay))
    }

    // settings.timezoneId is a key, so the start and end timestamps are rebuilt when that setting
    // changes, even when the date and tab stay the same.
    val dateRange = remember(selectedDateKey, selectedTab, settings.timezoneId) {
        buildBloodPressureDateRange(
            selectedDateKey,
            selectedTab,
            app.appDateProvider::startOfDay,
            app.appDateProvider::endOfDay,
        )
    }

    // The format strings are read during composition and passed into the title builder, because
    // stringResource cannot be called inside remember.
    val mdFormat = stringResource(R.string.detail_date_md_format)
    val todaySuffix = stringResource(R.string.detail_today_suffix)
    val rangeDash = stringResource(R.string.detail_date_range_dash_format)
    val monthFormat = stringResource(R.string.detail_date_month_format)
    // The format strings are remember keys, so a resource or locale change rebuilds the title.
    val dateTitle = remember(
        selectedDateKey, todayDateKey, selectedTab, dateRange, mdFormat, todaySuffix, rangeDash, monthFormat,
    ) {
        buildBloodPressureDateTitle(
            selectedTab,
            selectedDateKey,
            todayDateKey,
            dateRange,
            mdFormat,
            todaySuffix,
            rangeDash,
            monthFormat,
        )
    }

    // Forward navigation is allowed only while the next period starts on or before today. Example:
    // on the week tab with today a Wednesday and the current week selected, the next range starts
    // next Monday, which is after today, so the result is false.
    val canGoNextPeriod = remember(selectedDateKey, selectedTab, todayDateKey) {
        val nextRange = buildBloodPressureDateRange(
            shiftBloodPressureSelectedDate(selectedDateKey, selectedTab, 1),
            selectedTab,
            app.appDateProvider::startOfDay,
            app.appDateProvider::endOfDay,
        )
        nextRange.startDateKey.toLocalDate() <= todayDateKey.toLocalDate()
    }

    // A null user leaves userId null, which keeps every query below on its empty-list branch.
    val userId = currentUser?.userId
    // Without a ViewModel, produceState restarts whenever userId changes and resolves the device
    // id on the IO dispatcher. It stays null while there is no user.
    val deviceId by (mainViewModel?.deviceId?.collectAsStateWithLifecycle()
        ?: produceState<String?>(initialValue = null, userId) {
            val uid = userId ?: return@produceState
            value = withContext(Dispatchers.IO) {
                app.bloodPressureDeviceId(uid)
            }
        })

    // Two bounds are pulled out: epoch milliseconds for the raw-reading query and date-key strings
    // for the summary query.
    val startTime = dateRange.startTime
    val endTime = dateRange.endTime
    val startDate = dateRange.startDateKey.value
    val endDate = dateRange.endDateKey.value

    // Raw readings are observed only on the day tab with both a user and a device. Any other case
    // gets a single empty list, so the week and month tabs never hold a raw-reading query open.
    val recordsFlow = remember(userId, deviceId, startTime, endTime, selectedTab) {
        // The delegated deviceId is copied to a local so the null check smart-casts for the
        // repository call.
        val currentDeviceId = deviceId
        if (selectedTab == BpDetailTab.DAY && userId != null && currentDeviceId != null) {
            repository.observeBloodPressure(userId, currentDeviceId, startTime, endTime)
        } else {
            flowOf(emptyList())
        }
    }
    // The cache key spells out every input of the query, so each user, device, range and tab
    // combination has its own key.
    val records by recordsFlow.collectHealthStateWithCache(
        "bp_records|$userId|$deviceId|$startTime|$endTime|$selectedTab",
        mainViewModel,
        emptyList(),
    )

    // Daily summaries are the counterpart of the raw readings: they are observed only on the week
    // and month tabs, and they are bounded by date keys, not timestamps.
    val summariesFlow = remember(userId, deviceId, startDate, endDate, selectedTab) {
        val currentDeviceId = deviceId
        if (selectedTab != BpDetailTab.DAY && userId != null && currentDeviceId != null) {
            repository.observeBloodPressureDailySummary(userId, currentDeviceId, startDate, endDate)
        } else {
            flowOf(emptyList())
        }
    }
    val summaries by summariesFlow.collectHealthStateWithCache(
        "bp_summaries|$userId|$deviceId|$startDate|$endDate|$selectedTab",
        mainViewModel,
        emptyList(),
    )

    // Runs again whenever any query input changes, so the log shows every query that the screen
    // switches to. The device id goes through maskMac, with an empty string standing in for null.
    LaunchedEffect(userId, deviceId, selectedTab, selectedDateKey, startDate, endDate, startTime, endTime) {
        AppLogger.d(
            TAG,
            "blood pressure detail query: tab=$selectedTab, selectedDate=$selectedDateKey, " +
                "range=$startDate..$endDate, timeRange=$startTime..$endTime, user=$userId, " +
                "device=${AppLogger.maskMac(deviceId ?: "")}",
        )
    }

    // Only the month tab groups its summaries by week; the day and week tabs get an empty list.
    val weeklySummaries = remember(summaries, selectedTab) {
        if (selectedTab == BpDetailTab.MONTH) aggregateBloodPressureWeeklySummaries(summaries) else emptyList()
    }

    // 切换周期时收起明细
    var showDetails by remember(selectedTab) { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BGMain),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp),
        ) {
            Spacer(Modifier.height(10.dp))
            RingTopBar(
                stringResource(R.string.bp_detail_title),
                { navController?.popBackStack() },
                horizontalPadding = 0.dp,
            )
            Spacer(Modifier.height(8.dp))
            // The screen's tab enum and HealthDatePeriod map one to one, first going in and then
            // back in the period callback.
            HealthDateRangeNavigator(
                when (selectedTab) {
                    BpDetailTab.DAY -> HealthDatePeriod.DAY
                    BpDetailTab.WEEK -> HealthDatePeriod.WEEK
                    BpDetailTab.MONTH -> HealthDatePeriod.MONTH
                },
                selectedDateKey,
                todayDateKey,
                { period ->
                    selectedTab = when (period) {
                        HealthDatePeriod.DAY -> BpDetailTab.DAY
                        HealthDatePeriod.WEEK -> BpDetailTab.WEEK
                        HealthDatePeriod.MONTH -> BpDetailTab.MONTH
                    }
                },
                { dateKey ->
                    val date = dateKey.toLocalDate()
                    // The picked date is split back into the three state ints, and the month is
                    // converted to 0-based again.
                    selectedYear = date.year
                    selectedMonth = date.monthValue - 1
                    selectedDay = date.dayOfMonth
                },
            )
            Spacer(Modifier.height(16.dp))
            // On the day tab the stats come from raw readings; otherwise they come from daily
            // summaries.
            BpStatsRow(records, summaries, selectedTab == BpDetailTab.DAY)
            Spacer(Modifier.height(16.dp))
            // The chart gets the range's millisecond bounds, which both the x-axis labels and the
            // clamping of weekly points use.
            BpChartCard(records, summaries, weeklySummaries, dateRange.startTime, dateRange.endTime, selectedTab)
            Spacer(Modifier.height(16.dp))
            BloodPressureDetailList(
                selectedTab,
                records,
                summaries,
                weeklySummaries,
                showDetails,
                { showDetails = !showDetails },
            )
            Spacer(Modifier.height(16.dp))
            InfoBlock(
                stringResource(R.string.bp_detail_about_title),
                stringResource(R.string.bp_detail_about_content),
            )
            Spacer(Modifier.height(16.dp))
        }
    }
}

// =============================================================================
// 日期标题 / 切换
// -----------------------------------------------------------------------------
// 时间戳换算由调用方以函数参数注入。
// =============================================================================

// =============================================================================
// 排序
// =============================================================================

private fun List<BloodPressureEntity>.sortedRecordsNewestFirst(): List<BloodPressureEntity> =
    sortedByDescending { it.timestamp }

/**
 * sortedBy is stable, so readings with equal timestamps keep their input order.
 */
private fun List<BloodPressureEntity>.sortedRecordsOldestFirst(): List<BloodPressureEntity> =
    sortedBy { it.timestamp }

// The StatCell composable draws one labelled statistic: a value, a unit and a caption.
@Composable
internal fun StatCell(label: String, value: String, unit: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = textPrimary, style = MaterialTheme.typography.titleLarge)
        Text(unit, color = textTertiary, fontSize = 10.sp)
        Text(label, color = textSecondary, style = MaterialTheme.typography.labelSmall)
    }
}

// Blood pressure chart card: orders the records and summaries, builds the chart points for the
// selected tab, and lays out the title, legend, chart and time axis labels.
@Composable
private fun BpChartCard(
    records: List<BloodPressureEntity>,
    summaries: List<BloodPressureDailySummaryEntity> = emptyList(),
    weeklySummaries: List<BloodPressureWeeklySummary> = emptyList(),
    startTime: Long,
    endTime: Long,
    selectedTab: BpDetailTab = BpDetailTab.DAY,
) {
    // Each input list is sorted once per new list instance. The date keys are compared as strings,
    // which matches date order for the fixed-width year-month-day layout that the substring calls
    // in this file read.
    val sortedRecords = remember(records) { records.sortedBy { it.timestamp } }
    val sortedSummaries = remember(summaries) { summaries.sortedBy { it.dateKey } }
    val sortedWeekly = remember(weeklySummaries) { weeklySummaries.sortedBy { it.startTime } }
    val formatter = rememberAppTimeFormatter()
    val title = when (selectedTab) {
        BpDetailTab.DAY -> stringResource(R.string.bp_detail_24h_trend)
        BpDetailTab.WEEK -> stringResource(R.string.detail_daily_avg_trend)
        BpDetailTab.MONTH -> stringResource(R.string.detail_weekly_avg_trend)
    }
    // One point list is built per tab. A day gives one point per reading, a week gives one per
    // daily summary at that day's local noon, and a month gives one per week of aggregated
    // summaries.
    val points = remember(selectedTab, sortedRecords, sortedSummaries, sortedWeekly, startTime, endTime) {
        when (selectedTab) {
            BpDetailTab.DAY -> sortedRecords.map {
                BloodPressureChartPoint(
                    timestamp = it.timestamp,
                    systolic = it.systolic,
                    diastolic = it.diastolic,
                    label = formatter.formatTime(it.timestamp),
                )
            }
            // substring(5) drops the four-digit year and its separator, so only the month and day
            // remain as the label.
            BpDetailTab.WEEK -> sortedSummaries.map {
                BloodPressureChartPoint(
                    timestamp = bloodPressureDateKeyToNoon(it.dateKey),
                    systolic = it.avgSystolic,
                    diastolic = it.avgDiastolic,
                    label = it.dateKey.substring(5),
                )
            }
            // Weeks with no readings have null averages. They become 0 here and the filter drops
            // them, so a gap is never drawn as a zero point. Each week is placed at the midpoint
            // of its start and end time, kept inside the chart's time range.
            BpDetailTab.MONTH -> sortedWeekly.map {
                // Example: a week starting Monday 00:00 has its midpoint on Thursday at noon. If
                // the month's first day falls late in that week, the midpoint lies before
                // startTime and coerceIn moves the point to startTime.
                BloodPressureChartPoint(
                    timestamp = ((it.startTime + it.endTime) / 2).coerceIn(startTime, endTime),
                    systolic = it.avgSystolic ?: 0,
                    diastolic = it.avgDiastolic ?: 0,
                    label = it.label,
                )
            }.filter { it.systolic > 0 && it.diastolic > 0 }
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
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text(title, color = textPrimary, style = MaterialTheme.typography.titleSmall)
            }

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(6.dp).clip(RingRadius.pill).background(gold))
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(R.string.bp_detail_systolic), color = textSecondary, style = MaterialTheme.typography.labelSmall)
                }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(6.dp).clip(RingRadius.pill).background(infoBlue))
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(R.string.bp_detail_diastolic), color = textSecondary, style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        Box(modifier = Modifier.fillMaxWidth().height(180.dp), contentAlignment = Alignment.TopStart) {
            BloodPressureLineChart(points, startTime, endTime)
        }

        Spacer(Modifier.height(6.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // The span decides the label style. A day range is just under 24 hours, a week range
            // is about 7 days, and a month range is longer.
            val totalSpan = endTime - startTime
            val weekdays = listOf(
                stringResource(R.string.detail_weekday_sun),
                stringResource(R.string.detail_weekday_mon),
                stringResource(R.string.detail_weekday_tue),
                stringResource(R.string.detail_weekday_wed),
                stringResource(R.string.detail_weekday_thu),
                stringResource(R.string.detail_weekday_fri),
                stringResource(R.string.detail_weekday_sat),
            )
            // Five evenly spaced axis labels: time of day up to a day, weekday up to a week, else month/day.
            val labels = (0..4).map { i ->
                val t = startTime + i * totalSpan / 4
                // The Calendar uses the device's default time zone and locale to read the hour,
                // weekday and date.
                val cal = Calendar.getInstance().apply { timeInMillis = t }
                when {
                    totalSpan <= 24 * 3600_000L -> formatter.formatTime(cal.timeInMillis)
                    // Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting 1
                    // indexes the Sunday-first weekday list.
                    totalSpan <= 7 * 24 * 3600_000L -> weekdays[cal.get(Calendar.DAY_OF_WEEK) - 1]
                    else -> "${cal.get(Calendar.MONTH) + 1}/${cal.get(Calendar.DAY_OF_MONTH)}"
                }
            }
            labels.forEach { Text(it, color = textTertiary, style = MaterialTheme.typography.labelSmall) }
        }
    }
}

// Line chart of blood pressure readings; tapping it selects a reading, which is shown in a tooltip at the top end.
@Composable
private fun BloodPressureLineChart(
    points: List<BloodPressureChartPoint>,
    startTime: Long,
    endTime: Long
) {
    // The selection is keyed on points, so any new point list clears the tooltip.
    val selectedPointState = remember(points) { mutableStateOf<BloodPressureChartPoint?>(null) }
    val selectedPoint by selectedPointState
    // Fixed gridline values in mmHg, listed top to bottom, that are passed to the drawer.
    val yLabels = remember { listOf(180, 140, 120, 80, 40) }
    Box(Modifier.fillMaxSize()) {
        Canvas(
            Modifier
                .fillMaxSize()
                .pointerInput(points, startTime, endTime) {
                    detectTapGestures(
                        onTap = BloodPressureChartTouchHandler(this, selectedPointState, points, startTime, endTime)
                    )
                }
        ) {
            // The drawer reads the selection, so the Canvas redraws when it changes.
            BloodPressureChartDrawer(selectedPointState, points, startTime, endTime, yLabels)(this)
        }
        // The tooltip shows only while a point is selected. It reads as the point's label, two
        // spaces and systolic/diastolic mmHg, for example "08:30  120/80 mmHg" for a day reading.
        selectedPoint?.let { point ->
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(y = 6.dp)
                    .background(LocalRingColors.current.tooltipBg.copy(alpha = 0.86f), RingRadius.sm)
                    .padding(horizontal = 10.dp, vertical = 7.dp)
            ) {
                Text(
                    point.label + "  " + point.systolic + "/" + point.diastolic + " mmHg",
                    color = LocalRingColors.current.tooltipText,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

// Collapsible card listing the records (day tab), daily summaries (week tab) or weekly
// summaries (month tab), newest first.
@Composable
private fun BloodPressureDetailList(
    selectedTab: BpDetailTab,
    records: List<BloodPressureEntity>,
    dailySummaries: List<BloodPressureDailySummaryEntity>,
    weeklySummaries: List<BloodPressureWeeklySummary>,
    expanded: Boolean,
    onToggle: () -> Unit
) {
    val formatter = rememberAppTimeFormatter()
    val hrFormat = stringResource(R.string.bp_detail_hr_format)
    val maxFormat = stringResource(R.string.bp_detail_max_format)
    val minFormat = stringResource(R.string.bp_detail_min_format)
    val countFormat = stringResource(R.string.detail_count_format)
    val noStatisticsText = stringResource(R.string.detail_no_statistics)
    // The rows are rebuilt only when the tab, the data, a format string or the formatter changes.
    // They are built even while the card is collapsed.
    val rows = remember(
        selectedTab,
        records,
        dailySummaries,
        weeklySummaries,
        hrFormat,
        maxFormat,
        minFormat,
        countFormat,
        noStatisticsText,
        formatter
    ) {
        when (selectedTab) {
            // Day rows use each reading's own time as the title, and the heart rate, when present,
            // as the subtitle.
            BpDetailTab.DAY -> records.sortedByDescending { it.timestamp }.map { record ->
                BloodPressureDetailItem(
                    sortTime = record.timestamp,
                    title = formatter.formatTime(record.timestamp),
                    systolic = record.systolic,
                    diastolic = record.diastolic,
                    sub = buildBloodPressureRecordSub(record, hrFormat)
                )
            }

            BpDetailTab.WEEK -> dailySummaries.sortedByDescending { it.dateKey }.map { summary ->
                BloodPressureDetailItem(
                    sortTime = bloodPressureDateKeyToNoon(summary.dateKey),
                    title = summary.dateKey.substring(5),
                    systolic = summary.avgSystolic,
                    diastolic = summary.avgDiastolic,
                    // Non-positive extremes mean no measurement
                    sub = buildBloodPressureSummarySub(
                        maxSystolic = summary.maxSystolic.takeIf { it > 0 },
                        maxDiastolic = summary.maxDiastolic.takeIf { it > 0 },
                        minSystolic = summary.minSystolic.takeIf { it > 0 },
                        minDiastolic = summary.minDiastolic.takeIf { it > 0 },
                        count = summary.count,
                        maxFormat = maxFormat,
                        minFormat = minFormat,
                        countFormat = countFormat,
                        noStatisticsText = noStatisticsText
                    )
                )
            }

            // Weeks with no valid average get 0 here, and the row then shows "--" because of its
            // positive-value check.
            BpDetailTab.MONTH -> weeklySummaries.sortedByDescending { it.startTime }.map { summary ->
                BloodPressureDetailItem(
                    sortTime = summary.startTime,
                    title = summary.label,
                    systolic = summary.avgSystolic ?: 0,
                    diastolic = summary.avgDiastolic ?: 0,
                    sub = buildBloodPressureSummarySub(
                        maxSystolic = summary.maxSystolic,
                        maxDiastolic = summary.maxDiastolic,
                        minSystolic = summary.minSystolic,
                        minDiastolic = summary.minDiastolic,
                        count = summary.count,
                        maxFormat = maxFormat,
                        minFormat = minFormat,
                        countFormat = countFormat,
                        noStatisticsText = noStatisticsText
                    )
                )
            }
        }
    }

    // animateContentSize comes before padding, so the whole card animates its height when the rows
    // expand or collapse.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, dividerThin, RingRadius.lg)
            .background(surface2)
            .animateContentSize()
            .padding(14.dp)
    ) {
        // The whole header row toggles the list. A null indication removes the press ripple, and
        // the clip only shapes the touch area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RingRadius.sm)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { onToggle() }
                ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.detail_details),
                style = MaterialTheme.typography.titleSmall,
                color = textPrimary
            )
            Text(
                text = stringResource(if (expanded) R.string.detail_collapse else R.string.detail_expand),
                style = MaterialTheme.typography.labelSmall,
                color = textTertiary
            )
        }

        if (expanded) {
            Spacer(Modifier.height(10.dp))
            // An expanded card with no rows shows a no-data message in place of the list.
            if (rows.isEmpty()) {
                Text(
                    text = stringResource(R.string.detail_no_data),
                    style = MaterialTheme.typography.labelMedium,
                    color = textTertiary
                )
            } else {
                rows.forEachIndexed { index, row ->
                    BloodPressureDetailListRow(row)
                    // The spacing goes only between rows, never after the last one.
                    if (index != rows.lastIndex) {
                        Spacer(Modifier.height(14.dp))
                    }
                }
            }
        }
    }
}

// A single blood pressure history row: title, optional subtitle and the systolic/diastolic reading.
@Composable
private fun BloodPressureDetailListRow(item: BloodPressureDetailItem) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives the title column all the leftover width, which pushes the reading to
        // the right edge.
        Column(Modifier.weight(1f)) {
            Text(item.title, color = textPrimary, style = MaterialTheme.typography.bodySmall)
            // Day rows without a positive heart rate have an empty subtitle, so neither the spacer
            // nor the text is drawn.
            if (item.sub.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(item.sub, color = textTertiary, style = MaterialTheme.typography.labelSmall)
            }
        }
        Row(verticalAlignment = Alignment.Bottom) {
            // If either value is zero or negative, the row shows "--"; the unit text is still
            // drawn.
            Text(
                if (item.systolic > 0 && item.diastolic > 0) "${item.systolic}/${item.diastolic}" else "--",
                color = textPrimary,
                style = MaterialTheme.typography.titleSmall
            )
            Spacer(Modifier.width(3.dp))
            Text(
                "mmHg",
                modifier = Modifier.padding(bottom = 3.dp),
                color = textTertiary,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Turns daily summaries into one entry per Monday-to-Sunday week, in ascending order of week
 * start. Each week gets count-weighted averages, extremes from positive values only and the summed
 * count. An empty input returns at once.
 */
private fun aggregateBloodPressureWeeklySummaries(
    dailySummaries: List<BloodPressureDailySummaryEntity>
): List<BloodPressureWeeklySummary> {
    if (dailySummaries.isEmpty()) return emptyList()

    return dailySummaries
        // Group by the Monday 00:00 timestamp of each summary's week.
        .groupBy { summary ->
            Calendar.getInstance().apply {
                // Each day is anchored at local noon before it is moved to its week's Monday. With
                // Monday as the first day of the week, a Sunday moves back six days rather than
                // forward one.
                timeInMillis = bloodPressureDateKeyToNoon(summary.dateKey)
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
            // endTime is weekStart plus 7 × 86,400,000 ms. The label uses the first and last days
            // that have data, not the week's bounds, so a week with data on Tuesday and Thursday
            // only is labelled by those two days.
            BloodPressureWeeklySummary(
                startTime = weekStart,
                endTime = weekStart + 604_800_000L,
                label = buildBloodPressureWeekLabel(
                    startDateKey = sortedSummaries.first().dateKey,
                    endDateKey = sortedSummaries.last().dateKey
                ),
                avgSystolic = weightedBloodPressureAverage(
                    sortedSummaries.mapNotNull { summary ->
                        summary.avgSystolic
                            ?.takeIf { it > 0 }
                            ?.let { value -> value to summary.count.coerceAtLeast(1) }
                    }
                ),
                avgDiastolic = weightedBloodPressureAverage(
                    sortedSummaries.mapNotNull { summary ->
                        summary.avgDiastolic
                            ?.takeIf { it > 0 }
                            ?.let { value -> value to summary.count.coerceAtLeast(1) }
                    }
                ),
                maxSystolic = sortedSummaries.mapNotNull { summary -> summary.maxSystolic?.takeIf { it > 0 } }.maxOrNull(),
                maxDiastolic = sortedSummaries.mapNotNull { summary -> summary.maxDiastolic?.takeIf { it > 0 } }.maxOrNull(),
                minSystolic = sortedSummaries.mapNotNull { summary -> summary.minSystolic?.takeIf { it > 0 } }.minOrNull(),
                minDiastolic = sortedSummaries.mapNotNull { summary -> summary.minDiastolic?.takeIf { it > 0 } }.minOrNull(),
                count = sortedSummaries.sumOf { summary -> summary.count }
            )
        }
}

/**
 * Returns the weighted mean truncated toward zero, or null when there is nothing to weigh.
 * Example: pairs (120, 2) and (130, 1) give 370 / 3 = 123.33, which becomes 123.
 */
private fun weightedBloodPressureAverage(values: List<Pair<Int, Int>>): Int? {
    val totalWeight = values.sumOf { (_, weight) -> weight }
    if (totalWeight <= 0) return null
    val total = values.sumOf { (value, weight) -> value * weight }
    return (total.toFloat() / totalWeight).toInt()
}

/**
 * Gives the formatted heart rate when it is positive, or an empty string otherwise; the " · "
 * separator only matters if more parts are added.
 */
private fun buildBloodPressureRecordSub(
    record: BloodPressureEntity,
    hrFormat: String
): String {
    return listOfNotNull(
        record.heartRate?.takeIf { it > 0 }?.let { hrFormat.format(it) }
    ).joinToString(separator = " \u00b7 ")
}

/**
 * Max and min appear only when both of their values are present, and the count appears only when
 * it is positive. Example: max 140/90, no min and count 3 give the max text and the count text
 * joined by " · ". If all three are missing, the no-statistics text is used.
 */
private fun buildBloodPressureSummarySub(
    maxSystolic: Int?,
    maxDiastolic: Int?,
    minSystolic: Int?,
    minDiastolic: Int?,
    count: Int,
    maxFormat: String,
    minFormat: String,
    countFormat: String,
    noStatisticsText: String
): String {
    return listOfNotNull(
        if (maxSystolic != null && maxDiastolic != null) {
            maxFormat.format(maxSystolic, maxDiastolic)
        } else null,
        if (minSystolic != null && minDiastolic != null) {
            minFormat.format(minSystolic, minDiastolic)
        } else null,
        if (count > 0) countFormat.format(count) else null
    ).takeIf { it.isNotEmpty() }?.joinToString(separator = " \u00b7 ") ?: noStatisticsText
}

/**
 * Formats both ends as month/day without leading zeros, joined by " - ".
 */
private fun buildBloodPressureWeekLabel(startDateKey: String, endDateKey: String): String {
    return "${formatBloodPressureMonthDay(startDateKey)} - ${formatBloodPressureMonthDay(endDateKey)}"
}

/**
 * A day maps to itself, a week to the Monday on or before the date through the following Sunday,
 * and a month to its first through last day. Example: in a leap-year February the month range ends
 * on the 29th. queryEndDateKey is one day past the end date. The millisecond bounds come from the
 * injected start-of-day and end-of-day functions.
 */
private fun buildBloodPressureDateRange(
    selectedDateKey: DateKey,
    selectedTab: BpDetailTab,
    startOfDay: (DateKey) -> Long,
    endOfDay: (DateKey) -> Long
): BloodPressureDateRange {
    val selectedDate = selectedDateKey.toLocalDate()
    val startDateKey = when (selectedTab) {
        BpDetailTab.DAY -> selectedDateKey
        BpDetailTab.WEEK -> DateKey.fromLocalDate(selectedDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)))
        BpDetailTab.MONTH -> DateKey.fromLocalDate(selectedDate.withDayOfMonth(1))
    }
    val endDateKey = when (selectedTab) {
        BpDetailTab.DAY -> selectedDateKey
        BpDetailTab.WEEK -> startDateKey.plusDays(6)
        BpDetailTab.MONTH -> DateKey.fromLocalDate(selectedDate.withDayOfMonth(selectedDate.lengthOfMonth()))
    }
    return BloodPressureDateRange(
        startDateKey = startDateKey,
        endDateKey = endDateKey,
        queryEndDateKey = endDateKey.plusDays(1),
        startTime = startOfDay(startDateKey),
        endTime = endOfDay(endDateKey)
    )
}

/**
 * The day title is the month and day plus the today suffix when the date is today. The week title
 * is the range's two ends joined by the dash format. The month title shows only the month number.
 */
private fun buildBloodPressureDateTitle(
    selectedTab: BpDetailTab,
    selectedDateKey: DateKey,
    currentDateKey: DateKey,
    range: BloodPressureDateRange,
    dateMdFormat: String,
    todaySuffix: String,
    dateRangeDashFormat: String,
    dateMonthFormat: String
): String {
    val selectedDate = selectedDateKey.toLocalDate()
    return when (selectedTab) {
        BpDetailTab.DAY -> {
            val isToday = selectedDateKey == currentDateKey
            dateMdFormat.format(selectedDate.monthValue, selectedDate.dayOfMonth) +
                if (isToday) " $todaySuffix" else ""
        }
        BpDetailTab.WEEK -> {
            val startDate = range.startDateKey.toLocalDate()
            val endDate = range.endDateKey.toLocalDate()
            dateRangeDashFormat.format(
                dateMdFormat.format(startDate.monthValue, startDate.dayOfMonth),
                dateMdFormat.format(endDate.monthValue, endDate.dayOfMonth)
            )
        }
        BpDetailTab.MONTH -> dateMonthFormat.format(selectedDate.monthValue)
    }
}

/**
 * LocalDate arithmetic clamps the day of month. Example: moving the 31st forward one month into a
 * 30-day month gives the 30th. The month range starts from day 1 either way.
 */
private fun shiftBloodPressureSelectedDate(
    selectedDateKey: DateKey,
    selectedTab: BpDetailTab,
    delta: Int
): DateKey {
    val selectedDate = selectedDateKey.toLocalDate()
    val shifted = when (selectedTab) {
        BpDetailTab.DAY -> selectedDate.plusDays(delta.toLong())
        BpDetailTab.WEEK -> selectedDate.plusWeeks(delta.toLong())
        BpDetailTab.MONTH -> selectedDate.plusMonths(delta.toLong())
    }
    return DateKey.fromLocalDate(shifted)
}

/**
 * The key needs at least 10 characters with digits at offsets 5–6 and 8–9. Otherwise substring or
 * toInt throws. toInt removes leading zeros, so "03" becomes 3.
 */
private fun formatBloodPressureMonthDay(dateKey: String): String {
    val month = dateKey.substring(5, 7).toInt()
    val day = dateKey.substring(8, 10).toInt()
    return "$month/$day"
}

/**
 * Builds 12:00:00.000 of the key's date in the default time zone, with the month turned 0-based
 * for Calendar. Noon stays inside the same calendar day even if the clock shifts by a
 * daylight-saving hour.
 */
private fun bloodPressureDateKeyToNoon(dateKey: String): Long {
    return Calendar.getInstance().apply {
        set(
            dateKey.substring(0, 4).toInt(),
            dateKey.substring(5, 7).toInt() - 1,
            dateKey.substring(8, 10).toInt(),
            12,
            0,
            0
        )
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}

/**
 * Moves the selection by delta periods of the current tab, writing the year, 0-based month and
 * day. Moving back is never blocked; moving forward returns without a change when the new period
 * would start after today.
 */
private fun shiftPeriod(
    selectedDateKey: DateKey,
    app: RingApp,
    selectedTabState: MutableState<BpDetailTab>,
    todayDateKeyState: State<DateKey>,
    yearState: MutableIntState,
    monthState: MutableIntState,
    dayState: MutableIntState,
    delta: Int
) {
    val newDateKey = shiftBloodPressureSelectedDate(selectedDateKey, selectedTabState.value, delta)
    // Moving forward stops once the new period would start after today.
    if (delta > 0 && 
        buildBloodPressureDateRange(newDateKey, selectedTabState.value, app.appDateProvider::startOfDay, app.appDateProvider::endOfDay).startDateKey
            .toLocalDate() > todayDateKeyState.value.toLocalDate()
    ) {
        return
    }
    yearState.intValue = newDateKey.toLocalDate().year
    monthState.intValue = newDateKey.toLocalDate().monthValue - 1
    dayState.intValue = newDateKey.toLocalDate().dayOfMonth
}

/**
 * Shows the average systolic, average diastolic and measurement count. Values that are missing
 * show "--", and so does a count of 0.
 */
@Composable
private fun BpStatsRow(
    records: List<BloodPressureEntity>,
    summaries: List<BloodPressureDailySummaryEntity> = emptyList(),
    isDayView: Boolean = true,
) {
    val avgS: Int?
    val avgD: Int?
    val count: Int

    if (isDayView) {
        // Day averages are plain means over all readings, truncated toward zero; an empty list
        // gives null.
        avgS = if (records.isNotEmpty()) records.map { it.systolic }.average().toInt() else null
        avgD = if (records.isNotEmpty()) records.map { it.diastolic }.average().toInt() else null
        count = records.size
    } else {
        // Averages on the week and month tabs are unweighted means of the daily averages. Example:
        // daily averages of 120 and 131 give 125.5, which becomes 125, whatever each day's count
        // is.
        avgS = if (summaries.isNotEmpty()) summaries.map { it.avgSystolic }.average().toInt() else null
        avgD = if (summaries.isNotEmpty()) summaries.map { it.avgDiastolic }.average().toInt() else null
        // The count is the total number of readings across the days, not the number of days.
        count = summaries.sumOf { it.count }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, dividerThin, RingRadius.lg),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            StatCell(
                label = stringResource(R.string.bp_detail_avg_systolic),
                value = avgS?.toString() ?: "--",
                unit = "mmHg",
                modifier = Modifier.weight(1f),
            )
            // 1 dp by 52 dp vertical divider between the equally weighted cells.
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .height(52.dp)
                    .background(dividerThin),
            )
            StatCell(
                label = stringResource(R.string.bp_detail_avg_diastolic),
                value = avgD?.toString() ?: "--",
                unit = "mmHg",
                modifier = Modifier.weight(1f),
            )
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .height(52.dp)
                    .background(dividerThin),
            )
            StatCell(
                label = stringResource(R.string.bp_detail_measure_count),
                value = if (count > 0) count.toString() else "--",
                unit = stringResource(R.string.bp_detail_unit_times),
                modifier = Modifier.weight(1f),
            )
        }
    }
}
