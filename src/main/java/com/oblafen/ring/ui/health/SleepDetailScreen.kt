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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.domain.model.health.SleepScoreResult
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.theme.BGMain
import com.oblafen.ring.ui.theme.Gold
import com.oblafen.ring.ui.theme.LocalRingColors
import java.time.DayOfWeek
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlinx.coroutines.flow.flowOf

// Sleep detail page: resolves its dependencies, derives the selected date range and tab,
// collects sleep, heart rate, SpO2 and HRV flows, and lays out the detail page.
@Composable
fun SleepDetailScreen(
    navController: NavHostController? = null,
    mainViewModel: MainViewModel? = null,
    initialDateKey: String? = null
) {
    val context = LocalContext.current
    val appContext = remember { context.applicationContext as RingApp }
    val healthRepository = remember { appContext.healthRepository }
    val healthOverviewRepository = remember { appContext.healthOverviewRepository }
    val dateProvider = remember { appContext.appDateProvider }
    val colors = LocalRingColors.current
    val userFlow = mainViewModel?.user
    // Without a view model, the user comes straight from the repository and starts as null. Until
    // it emits, every data flow below stays empty.
    val userState = userFlow?.collectAsStateWithLifecycle()
        ?: appContext.userRepository.currentUser.collectAsState(null)
    val userId = userState.value?.userId
    var selectedTab by remember { mutableStateOf(SleepDetailTab.DAY) }
    val todayDateKey = dateProvider.today()
    val todayDateKeyState = dateProvider.currentDateKey.collectAsStateWithLifecycle(initialValue = todayDateKey)
    val todayKey = todayDateKeyState.value
    // The requested start date is only honoured when it is not after today.
    val resolvedInitialDate = remember(initialDateKey, todayKey) {
        // This is a plain string comparison, so it orders dates correctly only while both keys
        // share one fixed-width, most-significant-first format.
        initialDateKey?.takeIf { it <= todayKey.value }?.let(::DateKey) ?: todayKey
    }
    var selectedDate by remember(resolvedInitialDate) { mutableStateOf(resolvedInitialDate) }
    // When the current date key changes, such as at midnight, this resets the selection to the
    // resolved initial date and drops any day the user had stepped to.
    LaunchedEffect(todayKey) {
        selectedDate = resolvedInitialDate
    }
    fun shiftDay(days: Int) {
        val shifted = selectedDate.plusDays(days)
        // This reads the live state rather than the captured todayKey, so a click after a date
        // rollover clamps to the new today. Moving forward past today lands on today instead of
        // being ignored.
        selectedDate = if (shifted.value > todayDateKeyState.value.value) todayDateKeyState.value else shifted
    }
    val selectedLocalDate = selectedDate.toLocalDate()
    val selectedMonth = selectedLocalDate.monthValue
    val selectedDay = selectedLocalDate.dayOfMonth
    // This disables "next" on today. shiftDay also clamps, so the button state and the clamp
    // agree.
    val isBeforeToday = selectedLocalDate.isBefore(todayKey.toLocalDate())
    val monthDayFormat = stringResource(R.string.detail_date_md_format)
    val todaySuffix = stringResource(R.string.detail_today_suffix)
    val thisWeekText = stringResource(R.string.detail_this_week)
    val thisMonthText = stringResource(R.string.detail_this_month)
    val displayDate = remember(selectedDate, todayKey, selectedTab, monthDayFormat, todaySuffix, thisWeekText, thisMonthText) {
        when (selectedTab) {
            SleepDetailTab.DAY -> {
                val month = selectedMonth
                val day = selectedDay
                val isToday = selectedDate == todayKey
                val suffix = if (isToday) " $todaySuffix" else ""
                String.format(monthDayFormat, month, day) + suffix
            }
            SleepDetailTab.WEEK -> thisWeekText
            SleepDetailTab.MONTH -> thisMonthText
        }
    }
    // Both ends are inclusive. WEEK runs from the Monday on or before the selected date to the
    // Sunday after it, so a Wednesday maps to its own Monday..Sunday. MONTH runs from the 1st to
    // the last day, for example 1..30 in a 30-day month.
    val dateRange = remember(selectedDate, selectedTab) {
        when (selectedTab) {
            SleepDetailTab.DAY -> {
                val sameDay = selectedDate
                sameDay to sameDay
            }
            SleepDetailTab.WEEK -> {
                val monday = selectedLocalDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                DateKey.fromLocalDate(monday) to DateKey.fromLocalDate(monday.plusDays(6))
            }
            SleepDetailTab.MONTH -> {
                val firstDay = selectedLocalDate.withDayOfMonth(1)
                DateKey.fromLocalDate(firstDay) to DateKey.fromLocalDate(firstDay.plusMonths(1).minusDays(1))
            }
        }
    }
    // DAY and WEEK end at endOfDay of their last date, while MONTH ends at startOfDay of the next
    // month's first day. Consumers must accept both an end-of-day bound and a next-day-start
    // bound.
    val timeRange = remember(selectedDate, selectedTab) {
        when (selectedTab) {
            SleepDetailTab.DAY -> dateProvider.startOfDay(selectedDate) to dateProvider.endOfDay(selectedDate)
            SleepDetailTab.WEEK -> {
                val monday = DateKey.fromLocalDate(selectedLocalDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)))
                dateProvider.startOfDay(monday) to dateProvider.endOfDay(monday.plusDays(6))
            }
            SleepDetailTab.MONTH -> {
                val monthStart = DateKey.fromLocalDate(selectedLocalDate.withDayOfMonth(1))
                val monthEnd = DateKey.fromLocalDate(selectedLocalDate.withDayOfMonth(1).plusMonths(1))
                dateProvider.startOfDay(monthStart) to dateProvider.startOfDay(monthEnd)
            }
        }
    }
    val startTime = timeRange.first
    val endTime = timeRange.second
    val startDate = dateRange.first.value
    val endDate = dateRange.second.value
    val deviceIdFlow = mainViewModel?.deviceId
    // Without a view model the device id falls back to the auto-connect target, or "default".
    val deviceIdState = deviceIdFlow?.collectAsStateWithLifecycle()
        ?: produceState<String?>(initialValue = null, userId) {
            value = try {
                appContext.deviceRepository.getAutoConnectTarget(userId!!)?.deviceId ?: "default"
            } catch (e: Exception) {
                "default"
            }
        }
    val deviceIdValue = deviceIdState.value
    // This logs once per change of query inputs. The device id is passed through maskMac before it
    // is logged.
    LaunchedEffect(userId, deviceIdValue, selectedTab, startDate, endDate, startTime, endTime) {
        AppLogger.d(
            "SleepDetailScreen",
            "sleep detail query: tab=$selectedTab, date=$selectedDate, range=$startDate..$endDate, timeRange=$startTime..$endTime, user=$userId, device=${AppLogger.maskMac(deviceIdValue)}"
        )
    }
    // The DAY tab reads a single day-detail source, and WEEK and MONTH read session and stage
    // ranges. Each inactive side emits null or empty, so only one source feeds sessions and stages
    // at a time.
    val dayDetailFlow =
        remember(userId, deviceIdValue, startDate, selectedTab) {
            if (userId != null && deviceIdValue != null && selectedTab == SleepDetailTab.DAY) {
                healthOverviewRepository.observeSleepDayDetail(userId, deviceIdValue, DateKey(startDate))
            } else {
                flowOf(null)
            }
        }
    val dayDetailState = dayDetailFlow.collectAsStateWithLifecycle(initialValue = null)
    val sessionFlow =
        remember(userId, deviceIdValue, startDate, endDate, selectedTab) {
            if (userId != null && deviceIdValue != null && selectedTab != SleepDetailTab.DAY) {
                healthRepository.observeSleep(userId, deviceIdValue, startDate, endDate)
            } else {
                flowOf(emptyList())
            }
        }
    // The cache key lists every input of the flow plus the tab, so entries for different ranges or
    // tabs never share a slot.
    val sessionsState = sessionFlow.collectHealthStateWithCache(
        cacheKey = "sleep_sessions|$userId|$deviceIdValue|$startDate|$endDate|$selectedTab",
        viewModel = mainViewModel,
        initialValue = emptyList()
    )
    val stageFlow =
        remember(userId, deviceIdValue, startDate, endDate, selectedTab) {
            if (userId != null && deviceIdValue != null && selectedTab != SleepDetailTab.DAY) {
                healthRepository.observeSleepStagesByDate(userId, deviceIdValue, startDate, endDate)
            } else {
                flowOf(emptyList())
            }
        }
    val stagesState = stageFlow.collectHealthStateWithCache(
        cacheKey = "sleep_stages|$userId|$deviceIdValue|$startDate|$endDate|$selectedTab",
        viewModel = mainViewModel,
        initialValue = emptyList()
    )
    val sessions = if (selectedTab == SleepDetailTab.DAY) {
        dayDetailState.value?.sessions ?: emptyList()
    } else {
        sessionsState.value
    }
    val stages = if (selectedTab == SleepDetailTab.DAY) {
        dayDetailState.value?.stages ?: emptyList()
    } else {
        stagesState.value
    }
    val heartRatesFlow =
        remember(userId, deviceIdValue, startTime, endTime) {
            if (userId != null && deviceIdValue != null) {
                healthRepository.observeHeartRate(userId, deviceIdValue, startTime, endTime)
            } else {
                flowOf(emptyList())
            }
        }
    val bloodOxygensFlow =
        remember(userId, deviceIdValue, startTime, endTime) {
            if (userId != null && deviceIdValue != null) {
                healthRepository.observeBloodOxygen(userId, deviceIdValue, startTime, endTime)
            } else {
                flowOf(emptyList())
            }
        }
    val hrvsFlow =
        remember(userId, deviceIdValue, startTime, endTime) {
            if (userId != null && deviceIdValue != null) {
                healthRepository.observeHrv(userId, deviceIdValue, startTime, endTime)
            } else {
                flowOf(emptyList())
            }
        }
    // Heart rate, SpO2 and HRV are queried on every tab over timeRange, not only on DAY. Their
    // keys include the tab because the same time span can come from different tabs.
    val heartRatesState = heartRatesFlow.collectHealthStateWithCache(
        cacheKey = "sleep_hr|$userId|$deviceIdValue|$startTime|$endTime|$selectedTab",
        viewModel = mainViewModel,
        initialValue = emptyList()
    )
    val heartRates = heartRatesState.value
    val bloodOxygensState = bloodOxygensFlow.collectHealthStateWithCache(
        cacheKey = "sleep_spo2|$userId|$deviceIdValue|$startTime|$endTime|$selectedTab",
        viewModel = mainViewModel,
        initialValue = emptyList()
    )
    val bloodOxygens = bloodOxygensState.value
    val hrvsState = hrvsFlow.collectHealthStateWithCache(
        cacheKey = "sleep_hrv|$userId|$deviceIdValue|$startTime|$endTime|$selectedTab",
        viewModel = mainViewModel,
        initialValue = emptyList()
    )
    val hrvs = hrvsState.value
    // Downstream cards and the day count read sessions in start-time order.
    val primarySessions = remember(sessions) {
        sessions.sortedBy { it.startTime }
    }
    val numberOfDays = remember(selectedTab, primarySessions) {
        if (selectedTab == SleepDetailTab.DAY) {
            1
        } else {
            // The average divides by nights that have a non-empty sleepDate, not by calendar days
            // in the range, with a floor of 1 so an empty range never divides by zero. For
            // example, 3 nights totalling 1260 minutes gives 420 per day, even across a 7-day
            // week.
            primarySessions.map { it.sleepDate }.distinct().filter { it.isNotEmpty() }.size.coerceAtLeast(1)
        }
    }
    val totalDurationText = stringResource(R.string.sleep_total_duration)
    val avgDailyText = stringResource(R.string.sleep_avg_daily)
    val sleepDateRangeFormat = stringResource(R.string.detail_date_range_format)
    val (metricsTitle, metricsValue, metricsSubtitle) = remember(selectedTab, primarySessions, selectedDate, numberOfDays, totalDurationText, avgDailyText, sleepDateRangeFormat) {
        val totalDuration = primarySessions.sumOf { it.totalMinutes }
        // The labels use the default locale, and the pattern is fixed so the range subtitle has a
        // stable shape.
        val formatter = DateTimeFormatter.ofPattern("yyyy.MM.dd", Locale.getDefault())
        when (selectedTab) {
            // DAY shows the total minutes rather than an average, because numberOfDays is always 1
            // there.
            SleepDetailTab.DAY -> Triple(totalDurationText, totalDuration, selectedLocalDate.format(formatter))
            SleepDetailTab.WEEK -> {
                val monday = selectedLocalDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                val startLabel = monday.format(formatter)
                val endLabel = monday.plusDays(6).format(formatter)
                // Integer division truncates. The result is minutes per counted night and drops
                // any remainder.
                val average = if (totalDuration > 0) totalDuration / numberOfDays else 0
                Triple(avgDailyText, average, String.format(sleepDateRangeFormat, startLabel, endLabel))
            }
            SleepDetailTab.MONTH -> {
                val monthStart = selectedLocalDate.withDayOfMonth(1)
                val startLabel = monthStart.format(formatter)
                val endLabel = monthStart.plusMonths(1).minusDays(1).format(formatter)
                val average = if (totalDuration > 0) totalDuration / numberOfDays else 0
                Triple(avgDailyText, average, String.format(sleepDateRangeFormat, startLabel, endLabel))
            }
        }
    }
    val sleepScoreFlow =
        remember(userId, deviceIdValue, startDate, endDate, selectedTab) {
            if (userId != null && deviceIdValue != null && selectedTab != SleepDetailTab.DAY) {
                healthRepository.observeSleepScore(userId, deviceIdValue, startDate, endDate)
            } else {
                flowOf(null)
            }
        }
    // Unlike the other range queries, the score has no cache key, so it starts as null on each new
    // range.
    val sleepScoreState = sleepScoreFlow.collectAsStateWithLifecycle(initialValue = null)
    // The DAY score is rebuilt from the day summary. Only score, totalDuration and totalSleep
    // carry data, and every percentage and sub-score is 0. totalSleep sums deep, light and REM
    // minutes, so awake time is left out. A missing score yields null.
    val scoreResult = if (selectedTab == SleepDetailTab.DAY) {
        dayDetailState.value?.summary?.score?.let { score ->
            val summary = dayDetailState.value?.summary
            SleepScoreResult(
                score = score,
                totalDuration = summary?.totalMinutes ?: 0,
                totalSleep = if (summary == null) 0 else summary.deepMinutes + summary.lightMinutes + summary.remMinutes,
                deepPercent = 0,
                lightPercent = 0,
                remPercent = 0,
                durationScore = 0,
                deepScore = 0,
                lightScore = 0,
                remScore = 0,
                awakeScore = 0,
                efficiencyScore = 0
            )
        }
    } else {
        sleepScoreState.value
    }
    val heartRateTitle = stringResource(R.string.sleep_metric_heart_rate)
    val bloodOxygenTitle = stringResource(R.string.sleep_metric_blood_oxygen)
    val hrvTitle = stringResource(R.string.sleep_metric_hrv)
    val explainTitle = stringResource(R.string.sleep_about_cycles_title)
    val detailUnitPercentFormat = stringResource(R.string.detail_unit_percent_format)
    val explainText = stringResource(R.string.sleep_about_cycles_content)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BGMain)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 22.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Spacer(modifier = Modifier.height(20.dp))
            RingTopBar(
                title = stringResource(R.string.sleep_detail_title),
                onBack = { navController?.popBackStack() },
                horizontalPadding = 0.dp
            )
            Spacer(modifier = Modifier.height(8.dp))
            SleepTabSelector(
                selectedTab = selectedTab,
                onTabSelected = { selectedTab = it }
            )
            // Only DAY can step between dates. WEEK and MONTH stay anchored to the week or month
            // that contains the selected date.
            if (selectedTab == SleepDetailTab.DAY) {
                Spacer(modifier = Modifier.height(8.dp))
                DateSwiper(
                    dateText = displayDate,
                    onPrevious = { shiftDay(-1) },
                    onNext = { shiftDay(1) },
                    canGoNext = isBeforeToday
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            SleepHeroCard(
                title = metricsTitle,
                value = metricsValue,
                subtitle = metricsSubtitle,
                scoreResult = scoreResult
            )
            Spacer(modifier = Modifier.height(10.dp))
            if (selectedTab == SleepDetailTab.DAY) {
                // The sleep timeline chart appears only on DAY, and it is bounded by that day's
                // start and end instead of a multi-day span.
                SleepChartCard(
                    sessions = sessions,
                    stages = stages,
                    heartRates = heartRates,
                    bloodOxygens = bloodOxygens,
                    hrvs = hrvs,
                    dayStartMs = timeRange.first,
                    dayEndMs = timeRange.second
                )
                Spacer(modifier = Modifier.height(12.dp))
            }
            SleepStageCard(sessions = sessions, numberOfDays = numberOfDays)
            Spacer(modifier = Modifier.height(12.dp))
            val heartRatePoints = remember(heartRates) {
                heartRates.map { SleepMetricPoint(it.timestamp, it.bpm) }
            }
            SleepMetricChartCard(
                title = heartRateTitle,
                sessions = sessions,
                points = heartRatePoints,
                rangeStart = timeRange.first,
                rangeEnd = timeRange.second,
                lineColor = colors.info,
                goodColor = colors.success,
                midColor = colors.info,
                badColor = colors.warning,
                showSleepOverlay = selectedTab == SleepDetailTab.DAY,
                valueLabel = { value -> value.toString() }
            )
            Spacer(modifier = Modifier.height(12.dp))
            val bloodOxygenPoints = remember(bloodOxygens) {
                bloodOxygens.map { SleepMetricPoint(it.timestamp, it.spo2) }
            }
            SleepMetricChartCard(
                title = bloodOxygenTitle,
                sessions = sessions,
                points = bloodOxygenPoints,
                rangeStart = timeRange.first,
                rangeEnd = timeRange.second,
                lineColor = colors.success,
                goodColor = colors.warning,
                midColor = colors.success,
                badColor = colors.info,
                showSleepOverlay = selectedTab == SleepDetailTab.DAY,
                valueLabel = { value -> String.format(detailUnitPercentFormat, value) }
            )
            Spacer(modifier = Modifier.height(12.dp))
            val hrvPoints = remember(hrvs) {
                hrvs.map { SleepMetricPoint(it.timestamp, it.hrvValue) }
            }
            SleepMetricChartCard(
                title = hrvTitle,
                sessions = sessions,
                points = hrvPoints,
                rangeStart = timeRange.first,
                rangeEnd = timeRange.second,
                lineColor = Gold,
                goodColor = colors.warning,
                midColor = Gold,
                badColor = colors.success,
                showSleepOverlay = selectedTab == SleepDetailTab.DAY,
                valueLabel = { value -> value.toString() }
            )
            Spacer(modifier = Modifier.height(12.dp))
            InfoBlock(
                title = explainTitle,
                content = explainText
            )
            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}
