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

private const val TAG = "HrvDetail"

// HRV detail screen: day records or week/month daily summaries for the selected period.
@Composable
fun HrvDetailScreen(navController: NavHostController? = null, viewModel: MainViewModel? = null) {
    val context = LocalContext.current
    val app = remember { context.applicationContext as RingApp }
    val repository = remember { app.healthRepository }
    val lifecycleOwner = LocalLifecycleOwner.current
    val dateMdFormat = stringResource(R.string.detail_date_md_format)
    val todaySuffix = stringResource(R.string.detail_today_suffix)
    val dateRangeDashFormat = stringResource(R.string.detail_date_range_dash_format)
    val dateMonthFormat = stringResource(R.string.detail_date_month_format)
    // The view model's user is used when present. Otherwise the repository flow starts at null
    // until it emits.
    val account by (
        viewModel?.user?.collectAsStateWithLifecycle()
            ?: app.userRepository.currentUser.collectAsState(initial = null)
        )
    val currentDateKey by app.appDateProvider.currentDateKey.collectAsStateWithLifecycle(lifecycleOwner.lifecycle)
    val settings by app.userSettingsProvider.settings.collectAsStateWithLifecycle(lifecycleOwner.lifecycle)
    var selectedTab by remember { mutableStateOf(HrvDetailTab.DAY) }
    // These values only seed the remembered state on first composition, so a later change of
    // currentDateKey does not move the selection.
    val initialDate = currentDateKey.toLocalDate()
    var selectedYear by remember { mutableIntStateOf(initialDate.year) }
    var selectedMonth by remember { mutableIntStateOf(initialDate.monthValue - 1) }
    var selectedDay by remember { mutableIntStateOf(initialDate.dayOfMonth) }
    val selectedDateKey = remember(selectedYear, selectedMonth, selectedDay) {
        DateKey.fromLocalDate(LocalDate.of(selectedYear, selectedMonth + 1, selectedDay))
    }
    // The timezone id is a key so that a timezone change rebuilds the range even when the date and
    // tab stay the same.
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
    // Forward navigation is allowed only if the next period starts on or before today. On the DAY
    // tab with today selected, the next day starts after today, so this is false.
    val canGoNextPeriod = remember(selectedTab, selectedDateKey, currentDateKey) {
        val nextKey = shiftHrvSelectedDate(selectedDateKey, selectedTab, 1)
        val nextRange = buildHrvDateRange(nextKey, selectedTab, app.appDateProvider::startOfDay, app.appDateProvider::endOfDay)
        nextRange.startDateKey.toLocalDate() <= currentDateKey.toLocalDate()
    }

    val userId = account?.userId
    // A device id from the view model is preferred. Otherwise it is loaded on the IO dispatcher
    // and reloaded whenever userId changes.
    val deviceId by (
        viewModel?.deviceId?.collectAsStateWithLifecycle()
            ?: produceState<String?>(initialValue = null, userId) {
                // With no user the value stays null, so both queries below fall back to empty
                // lists.
                val uid = userId ?: return@produceState
                value = withContext(Dispatchers.IO) {
                    loadDeviceId(app, uid)
                }
            }
        )
    val startTime = dateRange.startTime
    val endTime = dateRange.endTime
    val startDateKey = dateRange.startDateKey
    val queryEndDateKey = dateRange.queryEndDateKey
    val hrvRecordsFlow = remember(userId, deviceId, startTime, endTime, selectedTab) {
        // Only the DAY tab reads raw records; other tabs get an empty list, so only one of the two
        // queries is live. The !! is needed because a delegated property cannot be smart-cast
        // after the null check.
        if (selectedTab == HrvDetailTab.DAY && userId != null && deviceId != null) repository.observeHrv(userId, deviceId!!, startTime, endTime) else flowOf(emptyList())
    }
    // The cache key repeats every input of the flow, so a cached value from another user, device,
    // range or tab is never keyed as this one.
    val hrvRecords by collectHealthStateWithCache(
        sourceFlow = hrvRecordsFlow,
        cacheKey = "hrv_records|$userId|$deviceId|$startTime|$endTime|$selectedTab",
        viewModel = viewModel,
        initialValue = emptyList(),
    )
    val hrvSummariesFlow = remember(userId, deviceId, startDateKey, queryEndDateKey, selectedTab) {
        // Week and month tabs read daily summaries from startDateKey through queryEndDateKey
        // instead of raw records.
        if (selectedTab != HrvDetailTab.DAY && userId != null && deviceId != null) repository.observeHrvDailySummary(userId, deviceId!!, startDateKey, queryEndDateKey) else flowOf(emptyList())
    }
    val hrvSummaries by collectHealthStateWithCache(
        sourceFlow = hrvSummariesFlow,
        cacheKey = "hrv_summaries|$userId|$deviceId|$startDateKey|$queryEndDateKey|$selectedTab",
        viewModel = viewModel,
        initialValue = emptyList(),
    )
    // Weekly aggregates are built only for the MONTH tab; other tabs get an empty list.
    val weeklySummaries = remember(hrvSummaries, selectedTab) {
        if (selectedTab == HrvDetailTab.MONTH) {
            aggregateHrvWeeklySummaries(hrvSummaries)
        } else {
            emptyList()
        }
    }
    // Logs once per change of query inputs rather than on every recomposition, with the device id
    // masked.
    LaunchedEffect(userId, deviceId, selectedTab, selectedDateKey, startDateKey, queryEndDateKey, startTime, endTime) {
        AppLogger.d(
            TAG,
            "hrv detail query: tab=$selectedTab, selectedDate=$selectedDateKey, range=$startDateKey..$queryEndDateKey, " +
                "timeRange=$startTime..$endTime, user=$userId, device=${AppLogger.maskMac(deviceId.orEmpty())}"
        )
    }
    // Keyed on the tab, so switching tabs collapses the detail list again.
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

            // The navigator's date is split back into year, zero-based month and day so that
            // selectedDateKey recomputes.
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
            HrvHeroCard(hrvRecords, hrvSummaries, selectedTab == HrvDetailTab.DAY)

            Spacer(Modifier.height(16.dp))

            HrvChartCard(
                records = hrvRecords,
                summaries = hrvSummaries,
                weeklySummaries = weeklySummaries,
                startTime = dateRange.startTime,
                endTime = dateRange.endTime,
                tab = selectedTab,
            )

            Spacer(Modifier.height(16.dp))

            HrvDetailList(
                tab = selectedTab,
                records = hrvRecords,
                summaries = hrvSummaries,
                weeklySummaries = weeklySummaries,
                showDetails = showDetails,
                onToggleDetails = { showDetails = !showDetails },
            )

            Spacer(Modifier.height(18.dp))
            InfoBlock(stringResource(R.string.hrv_detail_about_title), stringResource(R.string.hrv_detail_about_content))
            Spacer(Modifier.height(16.dp))
        }
    }
}
