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

private const val TAG = "BpDetail"

private enum class BpDetailTab { DAY, WEEK, MONTH }

private data class BloodPressureDateRange(
    val startDateKey: DateKey,
    val queryEndDateKey: DateKey,
    val startTime: Long,
    val endTime: Long,
)

@Composable
fun BloodPressureDetailScreen(
    navController: NavHostController? = null,
    mainViewModel: MainViewModel? = null,
) {
    val context = LocalContext.current
    /**
     * Throws ClassCastException if the application context is not a RingApp.
     */
    val app = remember { context.applicationContext as RingApp }
    val repository = remember { app.healthRepository }
    /**
     * Prefers the view model's user. Without a view model, it reads the repository flow, starting
     * at null.
     */
    val currentUser by (mainViewModel?.user?.collectAsStateWithLifecycle()
        ?: app.userRepository.currentUser.collectAsState(initial = null))
    val lifecycleOwner = LocalLifecycleOwner.current
    val todayDateKey by app.appDateProvider.currentDateKey
        .collectAsStateWithLifecycle(lifecycle = lifecycleOwner.lifecycle)
    val settings by app.userSettingsProvider.settings
        .collectAsStateWithLifecycle(lifecycle = lifecycleOwner.lifecycle)

    var selectedTab by remember { mutableStateOf(BpDetailTab.DAY) }
    val todayDate = todayDateKey.toLocalDate()
    // 月份按 0 起计保存
    var selectedYear by remember { mutableIntStateOf(todayDate.year) }
    var selectedMonth by remember { mutableIntStateOf(todayDate.monthValue - 1) }
    var selectedDay by remember { mutableIntStateOf(todayDate.dayOfMonth) }
    val selectedDateKey = remember(selectedYear, selectedMonth, selectedDay) {
        // Converts the zero-based month back to the 1..12 value that LocalDate.of expects. An
        // impossible day for that month would throw.
        DateKey.fromLocalDate(LocalDate.of(selectedYear, selectedMonth + 1, selectedDay))
    }

    /**
     * timezoneId is a key even though it is not read inside, so the day-start timestamps are
     * recomputed whenever it changes.
     */
    val dateRange = remember(selectedDateKey, selectedTab, settings.timezoneId) {
        buildBloodPressureDateRange(
            selectedDateKey,
            selectedTab,
            app.appDateProvider::startOfDay,
            app.appDateProvider::endOfDay,
        )
    }

    val mdFormat = stringResource(R.string.detail_date_md_format)
    val todaySuffix = stringResource(R.string.detail_today_suffix)
    val rangeDash = stringResource(R.string.detail_date_range_dash_format)
    val monthFormat = stringResource(R.string.detail_date_month_format)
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

    val canGoNextPeriod = remember(selectedDateKey, selectedTab, todayDateKey) {
        val nextRange = buildBloodPressureDateRange(
            shiftBloodPressureSelectedDate(selectedDateKey, selectedTab, 1),
            selectedTab,
            app.appDateProvider::startOfDay,
            app.appDateProvider::endOfDay,
        )
        nextRange.startDateKey.toLocalDate() <= todayDateKey.toLocalDate()
    }

    val userId = currentUser?.userId
    /**
     * Uses the view model's device id when one is given. Otherwise the id is loaded on IO for the
     * current user. It stays null while there is no user, and it reloads when userId changes.
     */
    val deviceId by (mainViewModel?.deviceId?.collectAsStateWithLifecycle()
        ?: produceState<String?>(initialValue = null, userId) {
            val uid = userId ?: return@produceState
            value = withContext(Dispatchers.IO) {
                app.deviceRepository.getBoundDeviceId(uid)
            }
        })

    val startTime = dateRange.startTime
    val endTime = dateRange.endTime
    val startDate = dateRange.startDateKey.value
    val endDate = dateRange.queryEndDateKey.value

    /**
     * Raw records are queried only on the day tab. Other tabs, and any state with an unknown user
     * or device, get an empty list instead of a repository query.
     */
    val recordsFlow = remember(userId, deviceId, startTime, endTime, selectedTab) {
        val currentDeviceId = deviceId
        if (selectedTab == BpDetailTab.DAY && userId != null && currentDeviceId != null) {
            repository.observeBloodPressure(userId, currentDeviceId, startTime, endTime)
        } else {
            flowOf(emptyList())
        }
    }
    /**
     * The cache key repeats every remember key of recordsFlow, so each distinct query gets its own
     * key.
     */
    val records by collectHealthStateWithCache(
        recordsFlow,
        "bp_records|$userId|$deviceId|$startTime|$endTime|$selectedTab",
        mainViewModel,
        emptyList(),
    )

    /**
     * Daily summaries are queried only on the week and month tabs, using the inclusive date keys
     * rather than timestamps.
     */
    val summariesFlow = remember(userId, deviceId, startDate, endDate, selectedTab) {
        val currentDeviceId = deviceId
        if (selectedTab != BpDetailTab.DAY && userId != null && currentDeviceId != null) {
            repository.observeBloodPressureDailySummary(userId, currentDeviceId, startDate, endDate)
        } else {
            flowOf(emptyList())
        }
    }
    /**
     * The cache key repeats every remember key of summariesFlow, so each distinct query gets its
     * own key.
     */
    val summaries by collectHealthStateWithCache(
        summariesFlow,
        "bp_summaries|$userId|$deviceId|$startDate|$endDate|$selectedTab",
        mainViewModel,
        emptyList(),
    )

    /**
     * A null device id is logged as an empty string, and the id is masked before logging.
     */
    LaunchedEffect(userId, deviceId, selectedTab, selectedDateKey, startDate, endDate, startTime, endTime) {
        AppLogger.d(
            TAG,
            "blood pressure detail query: tab=$selectedTab, selectedDate=$selectedDateKey, " +
                "range=$startDate..$endDate, timeRange=$startTime..$endTime, user=$userId, " +
                "device=${AppLogger.maskMac(deviceId ?: "")}",
        )
    }

    /**
     * Weekly totals are built only for the month tab. Other tabs get an empty list.
     */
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
                    selectedYear = date.year
                    // The month is stored zero-based again, to match selectedMonth.
                    selectedMonth = date.monthValue - 1
                    selectedDay = date.dayOfMonth
                },
            )
            Spacer(Modifier.height(16.dp))
            BpStatsRow(records, summaries, selectedTab == BpDetailTab.DAY)
            Spacer(Modifier.height(16.dp))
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

private fun buildBloodPressureDateRange(
    selectedDateKey: DateKey,
    tab: BpDetailTab,
    startOfDayForStart: (DateKey) -> Long,
    startOfDayForEnd: (DateKey) -> Long,
): BloodPressureDateRange {
    val selectedDate = selectedDateKey.toLocalDate()
    return when (tab) {
        // The day range is half-open: it runs from the start of the selected day up to, but not
        // including, the start of the next day. Both ends come from startOfDayForStart.
        BpDetailTab.DAY -> BloodPressureDateRange(
            startDateKey = selectedDateKey,
            queryEndDateKey = selectedDateKey,
            startTime = startOfDayForStart(selectedDateKey),
            endTime = startOfDayForStart(selectedDateKey.plusDays(1)),
        )
        // The week is the seven days ending on the selected date, not a calendar week. For
        // example, selecting day 10 gives days 4 through 10, and endTime is the start of day 11.
        BpDetailTab.WEEK -> {
            val start = DateKey.fromLocalDate(selectedDate.minusDays(6))
            val endKey = DateKey.fromLocalDate(selectedDate.plusDays(1))
            BloodPressureDateRange(
                startDateKey = start,
                queryEndDateKey = DateKey.fromLocalDate(selectedDate),
                startTime = startOfDayForStart(start),
                endTime = startOfDayForStart(endKey),
            )
        }
        // The date keys cover the whole calendar month, so a 30-day month gives days 1 through 30
        // for the summary query. The timestamp range stops at the start of the day after the
        // selected date.
        BpDetailTab.MONTH -> {
            val startDate = selectedDate.withDayOfMonth(1)
            val endKey = DateKey.fromLocalDate(selectedDate.plusDays(1))
            BloodPressureDateRange(
                startDateKey = DateKey.fromLocalDate(startDate),
                queryEndDateKey = DateKey.fromLocalDate(selectedDate.withDayOfMonth(selectedDate.lengthOfMonth())),
                startTime = startOfDayForStart(DateKey.fromLocalDate(startDate)),
                endTime = startOfDayForStart(endKey),
            )
        }
    }
}

private fun buildBloodPressureDateTitle(
    tab: BpDetailTab,
    selectedDateKey: DateKey,
    todayDateKey: DateKey,
    range: BloodPressureDateRange,
    mdFormat: String,
    todaySuffix: String,
    rangeDash: String,
    yearMonthFormat: String,
): String {
    val selectedDate = selectedDateKey.toLocalDate()
    return when (tab) {
        BpDetailTab.DAY -> {
            // mdFormat is a DateTimeFormatter pattern taken from resources. An invalid pattern
            // throws when the title is built.
            val dateText = DateTimeFormatter.ofPattern(mdFormat).format(selectedDate)
            // The today suffix is added only on the day tab, and only when the selected key equals
            // today's key.
            val isToday = selectedDateKey == todayDateKey
            if (isToday) "$dateText $todaySuffix" else dateText
        }
        // The week title reads its ends from the range, so it always matches the six-days-back
        // window.
        BpDetailTab.WEEK -> {
            val fmt = DateTimeFormatter.ofPattern(mdFormat)
            "${fmt.format(range.startDateKey.toLocalDate())}$rangeDash${fmt.format(range.queryEndDateKey.toLocalDate())}"
        }
        BpDetailTab.MONTH -> DateTimeFormatter.ofPattern(yearMonthFormat).format(selectedDate)
    }
}

private fun shiftBloodPressureSelectedDate(
    selectedDateKey: DateKey,
    tab: BpDetailTab,
    delta: Int,
): DateKey {
    val selectedDate = selectedDateKey.toLocalDate()
    val next = when (tab) {
        BpDetailTab.DAY -> selectedDate.plusDays(delta.toLong())
        BpDetailTab.WEEK -> selectedDate.plusWeeks(delta.toLong())
        // plusMonths clamps to the last valid day. For example, the 31st of a 31-day month moves
        // to the 30th when the next month has 30 days.
        BpDetailTab.MONTH -> selectedDate.plusMonths(delta.toLong())
    }
    return DateKey.fromLocalDate(next)
}

// =============================================================================
// 排序
// =============================================================================

private fun List<BloodPressureEntity>.sortedRecordsNewestFirst(): List<BloodPressureEntity> =
    sortedByDescending { it.timestamp }

private fun List<BloodPressureEntity>.sortedRecordsOldestFirst(): List<BloodPressureEntity> =
    sortedBy { it.timestamp }
