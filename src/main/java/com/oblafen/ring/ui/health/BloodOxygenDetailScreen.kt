package com.oblafen.ring.ui.health

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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

@Composable
fun BloodOxygenDetailScreen(
    navController: NavHostController? = null,
    mainViewModel: MainViewModel? = null,
    initialDateKey: String? = null,
) {
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The application object must be a RingApp, or this cast throws.
    val app = remember { ctx.applicationContext as RingApp }

    val repository = remember { app.healthRepository }

    val sharedUser = mainViewModel?.user?.collectAsStateWithLifecycle()
    // Without a view model, the user comes from the repository and starts as null, so queries wait
    // until it is emitted.
    val user by (sharedUser ?: app.userRepository.currentUser.collectAsState(initial = null))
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
    val initialSelectedDate = remember(initialDateKey, today) {
        // A missing or unparsable initial date, or one after today, falls back to today. The
        // result is re-derived when today changes.
        runCatching { LocalDate.parse(initialDateKey.orEmpty()) }
            .getOrNull()
            ?.takeIf { !it.isAfter(today) }
            ?: today
    }
    // These three fields reset whenever the initial date changes, which drops any date the user
    // picked by hand.
    var selectedYear by remember(initialSelectedDate) { mutableIntStateOf(initialSelectedDate.year) }
    // The month is held zero-based and converted back with +1 below, so March is stored as 2 and
    // rebuilt as month 3.
    var selectedMonth by remember(initialSelectedDate) { mutableIntStateOf(initialSelectedDate.monthValue - 1) }
    var selectedDay by remember(initialSelectedDate) { mutableIntStateOf(initialSelectedDate.dayOfMonth) }
    val selectedDate = remember(selectedYear, selectedMonth, selectedDay) {
        DateKey.fromLocalDate(java.time.LocalDate.of(selectedYear, selectedMonth + 1, selectedDay))
    }

    val userId = user?.userId
    // The view model's device id is used when present. Otherwise it is loaded on the IO dispatcher
    // and stays null until a user id is known and the load returns.
    val deviceId by (mainViewModel?.deviceId?.collectAsStateWithLifecycle()
        ?: produceState<String?>(null, userId) {
            if (userId != null) value = withContext(Dispatchers.IO) { app.loadDeviceId(userId) }
        })

    // Day boundaries come from appDateProvider. The timezone setting is a key here so the range is
    // rebuilt when it changes.
    val dateRange =remember(selectedDate, selectedTab, settings.timezoneId) {
        buildBloodOxygenDateRange(
            dateKey = selectedDate,
            tab = selectedTab,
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
            tab = selectedTab,
            selectedDate = selectedDate,
            todayDateKey = selectedDateKey,
            dateRange = dateRange,
            dayPatternRaw = dayPatternRaw,
            todaySuffix = todaySuffix,
            weekRangePattern = weekRangePattern,
            monthPattern = monthPattern,
        )
    }

    val canGoNextPeriod = remember(selectedDate, selectedTab, selectedDateKey, settings.timezoneId) {
        val next = shiftBloodOxygenSelectedDate(selectedDate, selectedTab, 1)
        val nextRange = buildBloodOxygenDateRange(
            dateKey = next,
            tab = selectedTab,
            startOfDay = app.appDateProvider::startOfDay,
            endOfDay = app.appDateProvider::endOfDay,
        )
        // The next arrow is enabled only while the next period still starts on or before today. On
        // the day tab viewing today, the next day starts tomorrow, so this is false.
        !nextRange.startDateKey.toLocalDate().isAfter(selectedDateKey.toLocalDate())
    }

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
        // Logging waits until both ids are known. The device address is masked before it is
        // written.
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

    val recordsFlow = remember(userId, deviceId, dateRange.startTime, dateRange.endTime, selectedTab) {
        // Raw point records are loaded only for the day tab. Week and month use daily summaries,
        // so on those tabs this stays an empty list.
        if (selectedTab != BoDetailTab.DAY || userId == null || deviceId == null) {
            flowOf(emptyList())
        } else {
            // !! is needed because deviceId is a delegated property, so the null check above does
            // not smart-cast it.
            repository.observeBloodOxygen(userId, deviceId!!, dateRange.startTime, dateRange.endTime)
        }
    }
    // The cache key holds every value the flow depends on, so results from another user, device,
    // range or tab are never reused.
    val records by recordsFlow.collectHealthStateWithCache(
        cacheKey = "bo_records|$userId|$deviceId|${dateRange.startTime}|${dateRange.endTime}|$selectedTab",
        model = mainViewModel,
        initial = emptyList(),
    )

    val summaryRangeFlow = remember(
        userId,
        deviceId,
        dateRange.startDateKey,
        dateRange.queryEndDateKey,
        selectedTab,
    ) {
        // This is the inverse of the records flow. Summaries are queried only for week and month,
        // up to queryEndDateKey rather than the display end.
        if (selectedTab == BoDetailTab.DAY || userId == null || deviceId == null) {
            flowOf(emptyList())
        } else {
            repository.observeBloodOxygenDailySummary(
                userId,
                deviceId!!,
                dateRange.startDateKey,
                dateRange.queryEndDateKey,
            )
        }
    }
    val summaryRange by summaryRangeFlow.collectHealthStateWithCache(
        cacheKey = "bo_summaries|$userId|$deviceId|${dateRange.startDateKey}|${dateRange.queryEndDateKey}|$selectedTab",
        model = mainViewModel,
        initial = emptyList(),
    )

    // Monthly week rows are built from daily summaries rather than the raw point timeline.
    val weeklySummaries = remember(summaryRange, selectedTab) {
        // Weekly aggregation is only needed by the month view. Other tabs get an empty list.
        if (selectedTab != BoDetailTab.MONTH) {
            emptyList()
        } else {
            summaryRange.aggregateBloodOxygenWeeklySummaries()
        }
    }

    // The details toggle collapses again whenever the tab changes.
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

            // Tabs and navigator periods map one to one, in both directions.
            val selectedPeriod = when (selectedTab) {
                BoDetailTab.DAY -> HealthDatePeriod.DAY
                BoDetailTab.WEEK -> HealthDatePeriod.WEEK
                BoDetailTab.MONTH -> HealthDatePeriod.MONTH
            }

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

            if (selectedTab == BoDetailTab.DAY) {
                Spacer(modifier = Modifier.height(16.dp))
                BoHeroCard(
                    dayRecords = records,
                    summaries = summaryRange,
                    isToday = true,
                )
            }
            
            Spacer(modifier = Modifier.height(16.dp))
            BoChartCard(
                dayRecords = records,
                rangeSummaries = summaryRange,
                weeklySummaries = weeklySummaries,
                dayStartMs = dateRange.startTime,
                dayEndMs = dateRange.endTime,
                tab = selectedTab,
            )

            Spacer(modifier = Modifier.height(16.dp))
            BloodOxygenDetailList(
                tab = selectedTab,
                records = records,
                summaries = summaryRange,
                weeklySummaries = weeklySummaries,
                showDetails = showDetails,
                onToggleDetails = { showDetails = !showDetails }
            )
            
            Spacer(modifier = Modifier.height(18.dp))
            InfoBlock(aboutTitle, aboutContent)
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

private const val TAG = "BloodOxygenDetail"
private const val BLOOD_OXYGEN_DAY_MS = 24L * 60L * 60L * 1000L
