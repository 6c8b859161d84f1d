/*
 * Builds the sleep detail page in Jetpack Compose. A screen composable turns the selected date and
 * day/week/month tab into an inclusive date-key range and a time range, observes repository flows
 * for sleep sessions, stages, score, heart rate, SpO2 and HRV, and passes the results to card
 * composables. The day tab reads one combined day-detail flow, while week and month read separate
 * session, stage and score flows; the three vital-sign flows serve every tab. The charts and
 * metric cards keep only vital readings that fall inside a sleep session before drawing or
 * computing min, average and max. Small helpers map stage codes 0 to 3 to a band, colour and name,
 * build the value axis, and format minute totals.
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
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.dividerThin
import com.oblafen.ring.ui.theme.gold
import com.oblafen.ring.ui.theme.goldSoft
import com.oblafen.ring.ui.theme.surface2
import com.oblafen.ring.ui.theme.textSecondary
import com.oblafen.ring.ui.theme.localRingColors
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textTertiary
import kotlin.math.abs
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.local.entity.HrvEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.fillMaxHeight
import android.graphics.Paint
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import com.oblafen.ring.ui.theme.DividerThin
import com.oblafen.ring.ui.theme.TextTertiary
import com.oblafen.ring.domain.repository.SleepDayDetail
import com.oblafen.ring.domain.user.UserAccount
import kotlin.math.roundToInt

// Sleep detail page: resolves its dependencies, derives the selected date range and tab,
// collects sleep, heart rate, SpO2 and HRV flows, and lays out the detail page.
@Composable
fun SleepDetailScreen(
    navController: NavHostController? = null,
    mainViewModel: MainViewModel? = null,
    initialDateKey: String? = null
) {
    // Looks up the application object once per composition; the cast requires the application
    // class to be RingApp. The repositories and date provider below are remembered with no keys,
    // so each is fetched only on first composition.
    val context = LocalContext.current
    val appContext = remember { context.applicationContext as RingApp }
    val healthRepository = remember { appContext.healthRepository }
    val healthOverviewRepository = remember { appContext.healthOverviewRepository }
    val dateProvider = remember { appContext.appDateProvider }
    val colors = LocalRingColors.current
    val userFlow = mainViewModel?.user
    // With a view model, the user comes from its flow, collected with lifecycle awareness.
    // Otherwise the repository's current-user flow is collected with null as the initial value.
    // Until a user arrives, userId stays null and every data flow below falls back to an empty or
    // null placeholder.
    val userState = userFlow?.collectAsStateWithLifecycle()
        ?: appContext.userRepository.currentUser.collectAsState(null)
    val userId = userState.value?.userId
    // The tab lives in remember, not in saved state, so it starts at DAY whenever this screen
    // enters composition again.
    var selectedTab by remember { mutableStateOf(SleepDetailTab.DAY) }
    val todayDateKey = dateProvider.today()
    // today() only seeds the initial value. The flow then updates todayKey when the provider's
    // current date changes, and that change re-keys resolvedInitialDate and the LaunchedEffect
    // below.
    val todayDateKeyState = dateProvider.currentDateKey.collectAsStateWithLifecycle(initialValue = todayDateKey)
    val todayKey = todayDateKeyState.value
    // The requested start date is only honoured when it is not after today.
    val resolvedInitialDate = remember(initialDateKey, todayKey) {
        // The check uses <= on the raw key strings, so ordering follows the string form of the
        // keys. A null key, or one that compares after today, falls back to todayKey.
        initialDateKey?.takeIf { it <= todayKey.value }?.let(::DateKey) ?: todayKey
    }
    // Remembered under resolvedInitialDate, so a new initial key or a new today discards any date
    // the user swiped to.
    var selectedDate by remember(resolvedInitialDate) { mutableStateOf(resolvedInitialDate) }
    // When today's key changes, for example across midnight, the selection resets to the resolved
    // initial date. That is today unless a past initial key was passed.
    LaunchedEffect(todayKey) {
        selectedDate = resolvedInitialDate
    }
    // Moves the selection and clamps at today, so stepping forward from today stays on today. It
    // reads todayDateKeyState at call time rather than the captured todayKey, so a day rollover
    // since the last recomposition is respected. The comparison is on the key strings.
    fun shiftDay(days: Int) {
        val shifted = selectedDate.plusDays(days)
        selectedDate = if (shifted.value > todayDateKeyState.value.value) todayDateKeyState.value else shifted
    }
    // These values are recomputed on every recomposition from selectedDate. isBeforeToday is what
    // enables the next-day arrow in DateSwiper.
    val selectedLocalDate = selectedDate.toLocalDate()
    val selectedMonth = selectedLocalDate.monthValue
    val selectedDay = selectedLocalDate.dayOfMonth
    val isBeforeToday = selectedLocalDate.isBefore(todayKey.toLocalDate())
    val monthDayFormat = stringResource(R.string.detail_date_md_format)
    val todaySuffix = stringResource(R.string.detail_today_suffix)
    val thisWeekText = stringResource(R.string.detail_this_week)
    val thisMonthText = stringResource(R.string.detail_this_month)
    // On the day tab the header is monthDayFormat filled with month and day, plus the today suffix
    // after a space when the selection equals today. Week and month tabs show fixed labels
    // whatever date is selected.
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
    // Inclusive date-key range for the tab. A week runs Monday to Sunday around the selection: a
    // Thursday gives the Monday three days earlier through the Sunday three days later. A month
    // runs from the 1st to the first of next month minus one day, so February ends on the 28th or
    // 29th.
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
    // Time range in the date provider's units. Day and week end at endOfDay of the last day. Month
    // instead ends at startOfDay of the 1st of the next month, so its upper bound is that next
    // midnight rather than an end-of-day value.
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
    // These four values key the logging effect and the flow builders below. Any tab or date change
    // that alters them rebuilds the affected queries.
    val startTime = timeRange.first
    val endTime = timeRange.second
    val startDate = dateRange.first.value
    val endDate = dateRange.second.value
    val deviceIdFlow = mainViewModel?.deviceId
    // Without a view model the device id falls back to the auto-connect target, or "default".
    val deviceIdState = deviceIdFlow?.collectAsStateWithLifecycle()
        ?: produceState<String?>(initialValue = null, userId) {
            // produceState restarts whenever userId changes and starts from null, which keeps the
            // data flows on placeholders until a value is set. A null userId makes the !! throw;
            // the catch turns that, like any repository failure, into "default".
            value = try {
                appContext.deviceRepository.getAutoConnectTarget(userId!!)?.deviceId ?: "default"
            } catch (e: Exception) {
                "default"
            }
        }
    val deviceIdValue = deviceIdState.value
    // Runs once per change of any key, logging the resolved query with the device id passed
    // through AppLogger.maskMac.
    LaunchedEffect(userId, deviceIdValue, selectedTab, startDate, endDate, startTime, endTime) {
        AppLogger.d(
            "SleepDetailScreen",
            "sleep detail query: tab=$selectedTab, date=$selectedDate, range=$startDate..$endDate, timeRange=$startTime..$endTime, user=$userId, device=${AppLogger.maskMac(deviceIdValue)}"
        )
    }
    // Used on the day tab only: one flow carrying the selected day's sessions, stages and summary.
    // On other tabs, or before user and device are known, it emits a single null, so the
    // day-derived lists become empty and no score is shown.
    val dayDetailFlow =
        remember(userId, deviceIdValue, startDate, selectedTab) {
            if (userId != null && deviceIdValue != null && selectedTab == SleepDetailTab.DAY) {
                healthOverviewRepository.observeSleepDayDetail(userId, deviceIdValue, DateKey(startDate))
            } else {
                flowOf(null)
            }
        }
    // Starts at null and is collected only while the lifecycle is at least started, as
    // collectAsStateWithLifecycle does by default.
    val dayDetailState = dayDetailFlow.collectAsStateWithLifecycle(initialValue = null)
    // Used on week and month only: sessions across the inclusive date-key range. On the day tab it
    // is an empty-list flow, because day sessions come from dayDetailFlow instead.
    val sessionFlow =
        remember(userId, deviceIdValue, startDate, endDate, selectedTab) {
            if (userId != null && deviceIdValue != null && selectedTab != SleepDetailTab.DAY) {
                healthRepository.observeSleep(userId, deviceIdValue, startDate, endDate)
            } else {
                flowOf(emptyList())
            }
        }
    // The cache key joins user, device, date range and tab, so each distinct query gets its own
    // key. The view model, which may be null, is handed over together with the same empty-list
    // initial value.
    val sessionsState = sessionFlow.collectHealthStateWithCache(
        cacheKey = "sleep_sessions|$userId|$deviceIdValue|$startDate|$endDate|$selectedTab",
        model = mainViewModel,
        initial = emptyList()
    )
    // Mirrors sessionFlow for stage records: range query on week and month, empty list on the day
    // tab or without user and device.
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
        model = mainViewModel,
        initial = emptyList()
    )
    // Picks the data source by tab. Because the other source is fed a placeholder flow for the
    // current tab, switching tabs switches which state actually carries records.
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
    // The vital-sign flows use the time range on every tab. Their remember keys omit the tab, but
    // startTime and endTime already change with it. A missing user or device gives an empty-list
    // flow.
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
    // Unlike the session and stage keys, these cache keys use the time range rather than date
    // keys, while still including the tab.
    val heartRatesState = heartRatesFlow.collectHealthStateWithCache(
        cacheKey = "sleep_hr|$userId|$deviceIdValue|$startTime|$endTime|$selectedTab",
        model = mainViewModel,
        initial = emptyList()
    )
    val heartRates = heartRatesState.value
    val bloodOxygensState = bloodOxygensFlow.collectHealthStateWithCache(
        cacheKey = "sleep_spo2|$userId|$deviceIdValue|$startTime|$endTime|$selectedTab",
        model = mainViewModel,
        initial = emptyList()
    )
    val bloodOxygens = bloodOxygensState.value
    val hrvsState = hrvsFlow.collectHealthStateWithCache(
        cacheKey = "sleep_hrv|$userId|$deviceIdValue|$startTime|$endTime|$selectedTab",
        model = mainViewModel,
        initial = emptyList()
    )
    val hrvs = hrvsState.value
    // Sorted by start time once per sessions change. It feeds only the duration totals and day
    // count below; the cards receive sessions as they are.
    val primarySessions = remember(sessions) {
        sessions.sortedBy { it.startTime }
    }
    // Divisor for per-night averages. It is 1 on the day tab; otherwise it is the number of
    // distinct non-empty sleepDate values, floored at 1 so no division is by zero. Example: four
    // sessions, three dated across two nights and one with an empty date, give 2.
    val numberOfDays = remember(selectedTab, primarySessions) {
        if (selectedTab == SleepDetailTab.DAY) {
            1
        } else {
            primarySessions.map { it.sleepDate }.distinct().filter { it.isNotEmpty() }.size.coerceAtLeast(1)
        }
    }
    val totalDurationText = stringResource(R.string.sleep_total_duration)
    val avgDailyText = stringResource(R.string.sleep_avg_daily)
    val sleepDateRangeFormat = stringResource(R.string.detail_date_range_format)
    // Title, minute value and subtitle for the hero card. The day tab shows summed minutes and the
    // date as yyyy.MM.dd in the default locale. Week and month show total minutes over
    // numberOfDays, with a start–end label built from the same pattern.
    val (metricsTitle, metricsValue, metricsSubtitle) = remember(selectedTab, primarySessions, selectedDate, numberOfDays, totalDurationText, avgDailyText, sleepDateRangeFormat) {
        val totalDuration = primarySessions.sumOf { it.totalMinutes }
        val formatter = DateTimeFormatter.ofPattern("yyyy.MM.dd", Locale.getDefault())
        when (selectedTab) {
            SleepDetailTab.DAY -> Triple(totalDurationText, totalDuration, selectedLocalDate.format(formatter))
            SleepDetailTab.WEEK -> {
                val monday = selectedLocalDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                val startLabel = monday.format(formatter)
                val endLabel = monday.plusDays(6).format(formatter)
                // Integer division truncates: 1000 minutes over 3 nights shows 333. An empty total
                // skips the division and shows 0.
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
    // The stored score flow serves only week and month. The day tab builds its score from the day
    // summary below, so here it emits a single null.
    val sleepScoreFlow =
        remember(userId, deviceIdValue, startDate, endDate, selectedTab) {
            if (userId != null && deviceIdValue != null && selectedTab != SleepDetailTab.DAY) {
                healthRepository.observeSleepScore(userId, deviceIdValue, startDate, endDate)
            } else {
                flowOf(null)
            }
        }
    val sleepScoreState = sleepScoreFlow.collectAsStateWithLifecycle(initialValue = null)
    // On the day tab a score result is built only when the summary has a score. The window is the
    // summary's total minutes, actual sleep is deep plus light plus REM, and every percentage and
    // sub-score is set to 0. The hero card reads only score from it.
    val scoreResult = if (selectedTab == SleepDetailTab.DAY) {
        dayDetailState.value?.summary?.score?.let { score ->
            val summary = dayDetailState.value?.summary
            SleepScoreResult(
                score = score,
                totalSleepWindowMinutes = summary?.totalMinutes ?: 0,
                actualSleepMinutes = if (summary == null) 0 else summary.deepMinutes + summary.lightMinutes + summary.remMinutes,
                sleepEfficiencyPercent = 0,
                deepSleepPercent = 0,
                lightSleepPercent = 0,
                remSleepPercent = 0,
                awakeCount = 0,
                durationScore = 0,
                deepSleepScore = 0,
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
    // One vertically scrolling column with 22dp side padding. The date swiper and stage timeline
    // appear only on the day tab. The three metric cards always show min, average and max, but
    // draw their charts only on the day tab.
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
            // Changing the tab re-keys dateRange, timeRange and every flow above, so all queries
            // follow the new period.
            SleepTabSelector(
                selectedTab = selectedTab,
                onTabSelected = { selectedTab = it }
            )
            if (selectedTab == SleepDetailTab.DAY) {
                Spacer(modifier = Modifier.height(8.dp))
                // Offered only for days. canGoNext is false when today is selected, and shiftDay
                // clamps to today in any case.
                DateSwiper(
                    dateText = displayDate,
                    onPrev = { shiftDay(-1) },
                    onNext = { shiftDay(1) },
                    canGoNext = isBeforeToday
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            SleepHeroCard(
                title = metricsTitle,
                displayMinutes = metricsValue,
                dateRangeText = metricsSubtitle,
                sleepScore = scoreResult
            )
            Spacer(modifier = Modifier.height(10.dp))
            if (selectedTab == SleepDetailTab.DAY) {
                // The chart gets the unclamped day time range; SleepStageChart narrows the x axis
                // to the sessions' own span when sessions exist.
                SleepChartCard(
                    sessions = sessions,
                    stages = stages,
                    heartRates = heartRates,
                    bloodOxygens = bloodOxygens,
                    hrvs = hrvs,
                    startTime = timeRange.first,
                    endTime = timeRange.second
                )
                Spacer(modifier = Modifier.height(12.dp))
            }
            // Stage totals are divided by numberOfDays, so week and month show per-night averages
            // and the day tab shows the raw sums.
            SleepStageCard(sessions = sessions, divisor = numberOfDays)
            Spacer(modifier = Modifier.height(12.dp))
            // Each vital list is converted to SleepMetricPoint and remembered per source list, so
            // all three cards share one chart implementation.
            val heartRatePoints = remember(heartRates) {
                heartRates.map { SleepMetricPoint(it.timestamp, it.bpm) }
            }
            SleepMetricChartCard(
                title = heartRateTitle,
                sessions = sessions,
                points = heartRatePoints,
                startTime = timeRange.first,
                endTime = timeRange.second,
                lineColor = colors.info,
                minColor = colors.success,
                avgColor = colors.info,
                maxColor = colors.warning,
                showChart = selectedTab == SleepDetailTab.DAY,
                valueFormatter = { value -> value.toString() }
            )
            Spacer(modifier = Modifier.height(12.dp))
            val bloodOxygenPoints = remember(bloodOxygens) {
                bloodOxygens.map { SleepMetricPoint(it.timestamp, it.spo2) }
            }
            SleepMetricChartCard(
                title = bloodOxygenTitle,
                sessions = sessions,
                points = bloodOxygenPoints,
                startTime = timeRange.first,
                endTime = timeRange.second,
                lineColor = colors.success,
                minColor = colors.warning,
                avgColor = colors.success,
                maxColor = colors.info,
                showChart = selectedTab == SleepDetailTab.DAY,
                valueFormatter = { value -> String.format(detailUnitPercentFormat, value) }
            )
            Spacer(modifier = Modifier.height(12.dp))
            val hrvPoints = remember(hrvs) {
                hrvs.map { SleepMetricPoint(it.timestamp, it.hrvValue) }
            }
            SleepMetricChartCard(
                title = hrvTitle,
                sessions = sessions,
                points = hrvPoints,
                startTime = timeRange.first,
                endTime = timeRange.second,
                lineColor = Gold,
                minColor = colors.warning,
                avgColor = Gold,
                maxColor = colors.success,
                showChart = selectedTab == SleepDetailTab.DAY,
                valueFormatter = { value -> value.toString() }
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

// Day-shift helper and the SleepTabSelector composable, which draws the period tabs
// in a bordered row.

// Moves the current date by delta days, but never past the latest date.
private fun shiftDay(currentDate: MutableState<DateKey>, latestDate: State<DateKey>, delta: Int) {
    // Compares as LocalDate values. A step past the latest date leaves the current value untouched
    // rather than clamping, and backward steps always apply. Example: latest and current both
    // Monday, delta +1 keeps Monday, delta −3 gives the Friday before.
    val shifted = currentDate.value.plusDays(delta)
    if (!shifted.toLocalDate().isAfter(latestDate.value.toLocalDate())) {
        currentDate.value = shifted
    }
}

/**
 * Renders one equally weighted cell per SleepDetailTab entry, in declaration order. The selected
 * cell gets the soft gold background and gold text. A tap on any cell, including the selected one,
 * reports that tab through onTabSelected.
 */
@Composable
fun SleepTabSelector(
    selectedTab: SleepDetailTab,
    onTabSelected: (SleepDetailTab) -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.md)
            .background(surface2)
            .border(width = 1.dp, color = dividerThin, shape = RingRadius.md)
            .padding(4.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            SleepDetailTab.entries.forEach { tab ->
                val selected = tab == selectedTab
                // The when over the tabs is exhaustive, so a new tab entry must get a label here
                // before this compiles.
                val label = when (tab) {
                    SleepDetailTab.DAY -> stringResource(R.string.detail_period_day)
                    SleepDetailTab.WEEK -> stringResource(R.string.detail_period_week)
                    SleepDetailTab.MONTH -> stringResource(R.string.detail_period_month)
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

/**
 * Splits displayMinutes into hours and minutes, shows the score at the right when one is given,
 * and adds a hint against targetMinutes. Example: 415 minutes renders 6 and 55; against the 480
 * default the difference is −65.
 */
@Composable
fun SleepHeroCard(
    title: String,
    displayMinutes: Int,
    dateRangeText: String,
    targetMinutes: Int = 480, // 8 hours default
    sleepScore: SleepScoreResult? = null,
) {
    val scheme = localRingColors.current
    val h = displayMinutes / 60
    val m = displayMinutes % 60
    val hUnit = stringResource(R.string.sleep_unit_hour)
    val mUnit = stringResource(R.string.sleep_unit_minute)
    val scoreLabel = stringResource(R.string.sleep_score_label)
    val belowTargetFormat = stringResource(R.string.sleep_below_target_format)
    val aboveTargetFormat = stringResource(R.string.sleep_above_target_format)
    val formatHm = stringResource(R.string.detail_format_hm)
    val formatM = stringResource(R.string.detail_format_m)

    // 计算与目标的差值
    val diffMinutes = displayMinutes - targetMinutes
    // A negative difference selects the below-target format in the danger colour. Zero or more
    // uses the above-target format, so hitting the target exactly reads as above by 0 minutes.
    val isBelowTarget = diffMinutes < 0

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, dividerThin, RingRadius.lg)
            .padding(horizontal = 14.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = textTertiary, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom,
            ) {
                Text(
                    text = h.toString(),
                    color = textPrimary,
                    style = MaterialTheme.typography.displayMedium,
                )
                Text(
                    text = hUnit,
                    color = textSecondary,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
                )
                Text(
                    text = m.toString(),
                    color = textPrimary,
                    style = MaterialTheme.typography.displayMedium,
                    modifier = Modifier.padding(start = 8.dp),
                )
                Text(
                    text = mUnit,
                    color = textSecondary,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
                )
            }
            // Only the score number and its label are read from the result; the other fields of
            // SleepScoreResult are not shown here.
            sleepScore?.let { score ->
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = score.score.toString(),
                        color = gold,
                        style = MaterialTheme.typography.headlineLarge,
                    )
                    Text(
                        text = scoreLabel,
                        color = textTertiary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                dateRangeText,
                color = textTertiary,
                style = MaterialTheme.typography.labelMedium
            )
            // The hint is hidden when there is no sleep at all. The absolute difference is split
            // into hours and minutes: 65 becomes 1 and 5 with the hour-minute format, while 45
            // uses the minute-only format.
            if (displayMinutes > 0) {
                val absMinutes = abs(diffMinutes)
                val absH = absMinutes / 60
                val absM = absMinutes % 60
                val durationStr = if (absH > 0) String.format(formatHm, absH, absM) else String.format(formatM, absM)

                val hint = if (isBelowTarget) {
                    String.format(belowTargetFormat, durationStr)
                } else {
                    String.format(aboveTargetFormat, durationStr)
                }
                Text(
                    text = hint,
                    color = if (isBelowTarget) scheme.danger else scheme.successDeep,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

// region === 睡眠阶段时间轴卡 ===

@Composable
fun SleepChartCard(
    sessions: List<SleepSessionEntity>,
    stages: List<SleepStageEntity>,
    heartRates: List<HeartRateEntity>,
    bloodOxygens: List<BloodOxygenEntity>,
    hrvs: List<HrvEntity>,
    startTime: Long,
    endTime: Long
) {
    // Sorts sessions and stages by start time. With any session it draws the 160dp stage chart
    // followed by fall-asleep and wake-up anchors; with none it shows a no-data box of the same
    // height, so the card keeps a steady size. The four-colour legend is always shown.
    val chartColors = LocalRingColors.current
    // 按开始时间排序
    val sortedSessions = remember(sessions) { sessions.sortedBy { it.startTime } }
    val sortedStages = remember(stages) { stages.sortedBy { it.startTime } }
    val title = stringResource(R.string.sleep_stage_title)
    val noData = stringResource(R.string.sleep_no_data)
    val fallAsleepFormat = stringResource(R.string.sleep_fall_asleep_format)
    val wakeUpFormat = stringResource(R.string.sleep_wake_up_format)
    val deepLabel = stringResource(R.string.sleep_stage_deep)
    val lightLabel = stringResource(R.string.sleep_stage_light)
    val remLabel = stringResource(R.string.sleep_stage_rem)
    val awakeLabel = stringResource(R.string.sleep_stage_awake)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, dividerThin, RingRadius.lg)
            .background(surface2)
            .padding(14.dp)
    ) {
        Text(
            text = title,
            color = textPrimary,
            style = MaterialTheme.typography.titleSmall
        )
        Spacer(Modifier.height(8.dp))
        if (sortedSessions.isNotEmpty()) {
            // 睡眠阶段条图 —— 占满卡片宽度
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp),
                contentAlignment = Alignment.TopStart
            ) {
                SleepStageChart(sortedSessions, sortedStages, heartRates, bloodOxygens, hrvs, startTime, endTime)
            }
            Spacer(Modifier.height(6.dp))
            // 入睡 / 醒来时间锚点
            val formatter = rememberAppTimeFormatter()
            // The fall-asleep time is the earliest session's start. The wake-up time is the end of
            // the session that starts last.
            val firstSession = sortedSessions.first()
            val lastSession = sortedSessions.last()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = fallAsleepFormat.format(formatter.formatMonthDayTime(firstSession.startTime)),
                    color = textTertiary,
                    fontSize = 10.sp
                )
                Text(
                    text = wakeUpFormat.format(formatter.formatMonthDayTime(lastSession.endTime)),
                    color = textTertiary,
                    fontSize = 10.sp
                )
            }
        } else {
            Box(modifier = Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                Text(
                    text = noData,
                    color = textTertiary,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        val legendRingColors = listOf(
            chartColors.sleepDeep to deepLabel,
            chartColors.sleepLight to lightLabel,
            chartColors.sleepRem to remLabel,
            chartColors.sleepAwake to awakeLabel
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 16dp gap follows every legend entry except the last, so the centred row has no
            // trailing space.
            legendRingColors.forEachIndexed { i, (c, lbl) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).clip(RingRadius.pill).background(c))
                    Spacer(Modifier.width(6.dp))
                    Text(lbl, color = textTertiary, fontSize = 10.sp)
                }
                if (i < legendRingColors.size - 1) Spacer(Modifier.width(16.dp))
            }
        }
    }
}

// endregion
// endregion

// The sleep stage chart: it prepares the sorted stages and the
// session-filtered records, and draws the chart with its tooltip.
@Composable
fun SleepStageChart(
    sessions: List<SleepSessionEntity>,
    stages: List<SleepStageEntity>,
    heartRates: List<HeartRateEntity>,
    bloodOxygens: List<BloodOxygenEntity>,
    hrvs: List<HrvEntity>,
    startTime: Long,
    endTime: Long,
) {
    // The x extent runs from the earliest session start to the latest session end, falling back to
    // the passed range when there are no sessions. Heart rate, SpO2 and HRV are reduced to
    // readings inside a session before they reach the tap handler.
    val ringColors = LocalRingColors.current
    val chartDeep = ringColors.sleepDeep
    val chartLight = ringColors.sleepLight
    val chartRem = ringColors.sleepRem
    val chartAwake = ringColors.sleepAwake
    val stageDeepLabel = stringResource(R.string.sleep_stage_deep)
    val stageLightLabel = stringResource(R.string.sleep_stage_light)
    val stageRemLabel = stringResource(R.string.sleep_stage_rem)
    val stageAwakeLabel = stringResource(R.string.sleep_stage_awake)
    val stageUnknownLabel = stringResource(R.string.sleep_stage_unknown)
    val nonStageLabel = stringResource(R.string.sleep_tooltip_non_stage)
    val tooltipDurationFormat = stringResource(R.string.sleep_tooltip_duration_format)
    val tooltipStageFormat = stringResource(R.string.sleep_tooltip_stage_format)
    val tooltipHrSpo2Format = stringResource(R.string.sleep_tooltip_hr_spo2_format)
    val tooltipHrvFormat = stringResource(R.string.sleep_tooltip_hrv_format)
    val tooltipCloseLabel = stringResource(R.string.sleep_tooltip_close)
    val unitBpmFormat = stringResource(R.string.detail_unit_bpm_format)
    val unitPercentFormat = stringResource(R.string.detail_unit_percent_format)
    val unitMsFormat = stringResource(R.string.detail_unit_ms_format)
    val chartStart = sessions.minOfOrNull { it.startTime } ?: startTime
    val chartEnd = sessions.maxOfOrNull { it.endTime } ?: endTime
    val sortedStages = remember(stages) { stages.sortedBy { it.startTime } }
    val filteredHeartRates = remember(heartRates, sessions) {
        filterRecordsInSleep(heartRates, sessions) { it.timestamp }
    }
    val filteredBloodOxygens = remember(bloodOxygens, sessions) {
        filterRecordsInSleep(bloodOxygens, sessions) { it.timestamp }
    }
    val filteredHrvs = remember(hrvs, sessions) {
        filterRecordsInSleep(hrvs, sessions) { it.timestamp }
    }
    // One tooltip state is shared by the tap handler, the draw function and the overlay below.
    // Keying it on the passed range creates a fresh null state when the date or tab changes, so a
    // stale tooltip never carries over.
    val tooltip = remember(startTime, endTime) { mutableStateOf<TooltipInfo?>(null) }
    val timeFormatter = rememberAppTimeFormatter()

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val tooltipWidth = 210.dp
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(sortedStages, chartStart, chartEnd, filteredHeartRates, filteredBloodOxygens, filteredHrvs) {
                    detectSleepStageTapGestures(
                        chartEnd,
                        chartStart,
                        sortedStages,
                        filteredHeartRates,
                        filteredBloodOxygens,
                        filteredHrvs,
                        nonStageLabel,
                        stageDeepLabel,
                        stageLightLabel,
                        stageRemLabel,
                        stageAwakeLabel,
                        stageUnknownLabel,
                        timeFormatter,
                        tooltipDurationFormat,
                        unitBpmFormat,
                        unitPercentFormat,
                        unitMsFormat,
                        tooltip,
                    )
                },
        ) {
            // SleepStageChartDraw returns a drawing function, which is invoked immediately on this
            // DrawScope. It receives the same tooltip state as the tap handler.
            SleepStageChartDraw(
                chartEnd,
                chartStart,
                sortedStages,
                chartDeep,
                chartLight,
                chartRem,
                chartAwake,
                tooltip,
            )(this)
        }

        // info.x is in pixels and is converted to dp. The 210dp box is centred on it, then clamped
        // inside the chart. Example: a 300dp-wide chart with a tap at 20dp gives −85dp, clamped to
        // 0; a tap at 290dp gives 185dp, clamped to 90dp.
        tooltip.value?.let { info ->
            val tooltipOffsetPx = info.x
            var tooltipOffset = (with(density) { tooltipOffsetPx.toDp() } - tooltipWidth / 2)
            val maxOffset = (maxWidth - tooltipWidth).coerceAtLeast(0.dp)
            if (tooltipOffset < 0.dp) tooltipOffset = 0.dp
            if (tooltipOffset > maxOffset) tooltipOffset = maxOffset
            Box(
                modifier = Modifier
                    .offset(x = tooltipOffset, y = 8.dp)
                    .width(tooltipWidth)
                    .background(ringColors.tooltipBg.copy(alpha = 0.84f), shape = RingRadius.sm)
                    .padding(10.dp),
            ) {
                Column {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = info.title,
                            color = Color.White,
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.weight(1f),
                        )
                        // Tapping the 24dp close target sets the shared state to null, which
                        // removes this overlay.
                        Box(
                            modifier = Modifier
                                .size(24.dp)
                                .clip(RingRadius.pill)
                                .clickable { tooltip.value = null },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = tooltipCloseLabel,
                                color = ringColors.tooltipText,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    // Kotlin's String.format fills each resource pattern. The heart-rate line
                    // takes heart rate and blood oxygen as two arguments, in that order.
                    Text(
                        text = tooltipStageFormat.format(info.timeRange),
                        color = ringColors.tooltipText,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = info.duration,
                        color = ringColors.tooltipText,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = tooltipHrSpo2Format.format(info.heartRate, info.bloodOxygen),
                        color = ringColors.tooltipText,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = tooltipHrvFormat.format(info.hrv),
                        color = ringColors.tooltipText,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * Splits the height into four equal bands and returns the top y and the height for a stage code,
 * with 0 at the bottom and 3 at the top. Example: totalHeight 160 gives 40 per band, so 0 → (120,
 * 40) and 3 → (0, 40). Any other code returns (0, 0), an empty band.
 */
internal fun stageYRange(type: Int, totalHeight: Float): Pair<Float, Float> {
    val unit = totalHeight / 4f
    return when (type) {
        0 -> Pair(totalHeight - unit, unit)
        1 -> Pair(totalHeight - unit * 2, unit)
        2 -> Pair(totalHeight - unit * 3, unit)
        3 -> Pair(totalHeight - unit * 4, unit)
        else -> Pair(0f, 0f)
    }
}

/**
 * Uses the same codes as stageYRange and getStageName: 0 deep, 1 light, 2 REM, 3 awake. Any other
 * code is drawn gray. All three helpers must change together to keep bands, colours and names
 * aligned.
 */
internal fun stageColor(
    deep: Color,
    light: Color,
    rem: Color,
    awake: Color,
    type: Int,
): Color {
    return when (type) {
        0 -> deep
        1 -> light
        2 -> rem
        3 -> awake
        else -> Color.Gray
    }
}

/**
 * Thẻ 4 giai đoạn ngủ: tổng số phút của mỗi giai đoạn trên các phiên, chia cho
 * divisor. Hai hàng, mỗi hàng hai cột ngăn bởi vạch dọc 1dp: Deep ↔ Light ở
 * hàng trên, REM ↔ Awake ở hàng dưới.
 *
 * Mỗi stage có dot 8dp màu riêng + label xám + value (Awake hiển thị 20sp).
 */
@Composable
fun SleepStageCard(
    sessions: List<SleepSessionEntity>,
    divisor: Int = 1,
) {
    // Each total uses integer division by divisor, which must not be zero. The screen passes
    // numberOfDays, which is at least 1. Example: 95 deep minutes over 2 nights shows 47,
    // formatted with the minute-only pattern.
    val colors = LocalRingColors.current
    val hmFormat = stringResource(R.string.detail_format_hm)
    val mFormat = stringResource(R.string.detail_format_m)
    val awake = (sessions.sumOf { it.awakeMinutes }) / divisor
    val rem = (sessions.sumOf { it.remMinutes }) / divisor
    val light = (sessions.sumOf { it.lightMinutes }) / divisor
    val deep = (sessions.sumOf { it.deepMinutes }) / divisor
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, dividerThin, RingRadius.lg)
            .background(surface2),
    ) {
        // Hàng 1: Deep + Light
        Row(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(RingRadius.pill)
                        .background(colors.sleepDeep),
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text(
                        text = stringResource(R.string.sleep_stage_deep),
                        style = MaterialTheme.typography.labelMedium,
                        color = textSecondary,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            text = formatMinutes(deep, hmFormat, mFormat),
                            style = MaterialTheme.typography.headlineMedium,
                            color = textPrimary,
                        )
                    }
                }
            }
            // Vertical divider
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .padding(vertical = 4.dp)
                    .background(dividerThin),
            )
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(RingRadius.pill)
                        .background(colors.sleepLight),
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text(
                        text = stringResource(R.string.sleep_stage_light),
                        style = MaterialTheme.typography.labelMedium,
                        color = textSecondary,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            text = formatMinutes(light, hmFormat, mFormat),
                            style = MaterialTheme.typography.headlineMedium,
                            color = textPrimary,
                        )
                    }
                }
            }
        }
        // A 1dp full-width rule separates the two rows; the vertical rules inside each row use
        // fillMaxHeight with 4dp inset.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(dividerThin),
        )
        // Hàng 2: REM + Awake
        Row(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(RingRadius.pill)
                        .background(colors.sleepRem),
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text(
                        text = stringResource(R.string.sleep_stage_rem),
                        style = MaterialTheme.typography.labelMedium,
                        color = textSecondary,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            text = formatMinutes(rem, hmFormat, mFormat),
                            style = MaterialTheme.typography.headlineMedium,
                            color = textPrimary,
                        )
                    }
                }
            }
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .padding(vertical = 4.dp)
                    .background(dividerThin),
            )
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(RingRadius.pill)
                        .background(colors.sleepAwake),
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text(
                        text = stringResource(R.string.sleep_stage_awake),
                        style = MaterialTheme.typography.labelMedium,
                        color = textSecondary,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            text = formatMinutes(awake, hmFormat, mFormat),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Medium,
                            color = textPrimary,
                        )
                    }
                }
            }
        }
    }
}

// A titled card with min, average and max summary figures and, when
// enabled, a line chart of the sleep metric over the session time range.
@Composable
private fun SleepMetricChartCard(
    title: String,
    sessions: List<SleepSessionEntity>,
    points: List<SleepMetricPoint>,
    startTime: Long,
    endTime: Long,
    lineColor: Color,
    minColor: Color,
    avgColor: Color,
    maxColor: Color,
    showChart: Boolean = true,
    valueFormatter: (Int) -> String
) {
    // Points are sorted by time, then kept only if they fall within some session. Readings outside
    // every session are therefore left out of both the summary figures and the chart.
    val sortedSessions = remember(sessions) { sessions.sortedBy { it.startTime } }
    val sortedPoints = remember(points) { points.sortedBy { it.timestamp } }
    val formatter = rememberAppTimeFormatter()
    val minLabel = stringResource(R.string.sleep_stat_min)
    val avgLabel = stringResource(R.string.sleep_stat_avg)
    val maxLabel = stringResource(R.string.sleep_stat_max)
    val noDataText = stringResource(R.string.sleep_no_metric_data)
    val sleepPoints = remember(sortedPoints, sortedSessions) {
        filterRecordsInSleep(sortedPoints, sortedSessions) { it.timestamp }
    }
    // The x range spans all kept points and all session bounds, widened by one hour on each side.
    // Example: sessions 23:00–07:00 give 22:00–08:00. timeValues is empty only when there are no
    // sessions, since no session also means no kept points; then the passed range is used.
    val chartRange = remember(sleepPoints, sortedSessions, startTime, endTime) {
        val timeValues = buildList {
            sleepPoints.forEach { add(it.timestamp) }
            sortedSessions.forEach {
                add(it.startTime)
                add(it.endTime)
            }
        }
        if (timeValues.isEmpty()) {
            startTime to endTime
        } else {
            val actualStart = timeValues.minOrNull() ?: startTime
            val actualEnd = timeValues.maxOrNull() ?: endTime
            // Pad the range by one hour on each side.
            (actualStart - 3_600_000L) to (actualEnd + 3_600_000L)
        }
    }
    // Min, max and average come from kept points only. The average uses integer division, so 61,
    // 62 and 64 average to 62. With no kept points, all three figures show "--" instead of these
    // zeros.
    val minValue = sleepPoints.minOfOrNull { it.value } ?: 0
    val maxValue = sleepPoints.maxOfOrNull { it.value } ?: 0
    val avgValue = if (sleepPoints.isEmpty()) 0 else sleepPoints.sumOf { it.value } / sleepPoints.size

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, dividerThin, RingRadius.lg)
            .background(surface2)
            .padding(14.dp)
    ) {
        Text(text = title, style = MaterialTheme.typography.titleSmall, color = textPrimary)
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SleepMetricSummaryItem(
                value = if (sleepPoints.isEmpty()) "--" else valueFormatter(minValue),
                label = minLabel,
                color = minColor,
                highlight = false
            )
            SleepMetricSummaryItem(
                value = if (sleepPoints.isEmpty()) "--" else valueFormatter(avgValue),
                label = avgLabel,
                color = avgColor,
                highlight = true
            )
            SleepMetricSummaryItem(
                value = if (sleepPoints.isEmpty()) "--" else valueFormatter(maxValue),
                label = maxLabel,
                color = maxColor,
                highlight = false
            )
        }
        // When showChart is false, only the summary row is drawn; the chart box and time labels
        // are skipped entirely.
        if (showChart) {
            Spacer(Modifier.height(10.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp),
                contentAlignment = Alignment.TopStart
            ) {
                if (sleepPoints.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(text = noDataText, color = textTertiary, style = MaterialTheme.typography.labelMedium)
                    }
                } else {
                    // The axis is rebuilt only when min or max changes, not on every new point.
                    val chartAxis = remember(minValue, maxValue) {
                        buildSleepMetricAxis(minValue = minValue, maxValue = maxValue)
                    }
                    SleepMetricLineChart(
                        points = sleepPoints,
                        sessions = sortedSessions,
                        startTime = chartRange.first,
                        endTime = chartRange.second,
                        axis = chartAxis,
                        lineColor = lineColor,
                        valueFormatter = valueFormatter
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Seven time labels at sixths of the padded range. Example: 22:00–08:00 is 10
                // hours, so the step is 100 minutes and the labels read 22:00, 23:40, 01:20,
                // 03:00, 04:40, 06:20 and 08:00. The step is computed by Long division before
                // multiplying.
                repeat(7) { index ->
                    val timeStamp = chartRange.first + ((chartRange.second - chartRange.first) / 6) * index
                    Text(
                        text = formatter.formatTime(timeStamp),
                        color = textTertiary,
                        fontSize = 9.sp
                    )
                }
            }
        }
    }
}

// Draws a metric value with its label beneath it; large values use the bigger display style.
@Composable
private fun SleepMetricSummaryItem(value: String, label: String, color: androidx.compose.ui.graphics.Color, highlight: Boolean) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Text(value, style = if (highlight) MaterialTheme.typography.displaySmall else MaterialTheme.typography.headlineMedium, color = color)
        Spacer(Modifier.height(2.dp))
        Text(label, style = MaterialTheme.typography.labelSmall, color = com.oblafen.ring.ui.theme.textTertiary)
    }
}

// Sleep metric line chart: a canvas that draws the axis labels, session bands,
// the value curve and point markers, plus a tooltip for the tapped point.
@Composable
private fun SleepMetricLineChart(
    points: List<SleepMetricPoint>,
    sessions: List<SleepSessionEntity>,
    startTime: Long,
    endTime: Long,
    axis: SleepMetricAxis,
    lineColor: androidx.compose.ui.graphics.Color,
    valueFormatter: (Int) -> String,
) {
    // selectedPoint is remembered without keys, so a selection stays until the next tap. With a
    // non-empty list, every tap selects some point. The top-end tooltip then shows that point's
    // time and formatted value.
    var selectedPoint by remember { mutableStateOf<SleepMetricPoint?>(null) }
    val formatter = rememberAppTimeFormatter()

    Box(Modifier.fillMaxSize()) {
        Canvas(
            Modifier
                .fillMaxSize()
                .pointerInput(points, startTime, endTime) {
                    // The tap mapping mirrors the draw code, using the same 24dp left margin and
                    // the same width and duration floors, so the nearest point by x matches what
                    // is on screen. On equal distance, minByOrNull keeps the first point in list
                    // order.
                    detectTapGestures { tap ->
                        val left = 24.dp.toPx()
                        val width = (size.width - left).coerceAtLeast(1f)
                        val duration = (endTime - startTime).coerceAtLeast(1L).toFloat()
                        // Select the point whose x position is closest to the tap
                        selectedPoint = points.minByOrNull { point ->
                            val x = left + ((point.timestamp - startTime) / duration) * width
                            abs(x - tap.x)
                        }
                    }
                },
        ) {
            // Plot area: 24dp on the left for axis numbers, 7dp at the top and 13dp at the bottom.
            // Width, height, duration and value range are floored at 1 so no division is by zero.
            val left = 24.dp.toPx()
            val top = 7.dp.toPx()
            val bottom = 13.dp.toPx()
            val width = (size.width - left).coerceAtLeast(1f)
            val height = (size.height - top - bottom).coerceAtLeast(1f)
            val duration = (endTime - startTime).coerceAtLeast(1L).toFloat()
            val range = (axis.max - axis.min).coerceAtLeast(1).toFloat()

            // Maps axis.max to the top edge and axis.min to the bottom. Example: axis 58..72,
            // height 140px and top 7px put value 65 at 7 + (7 / 14) × 140 = 77.
            fun valueToY(value: Int): Float {
                return top + ((axis.max - value) / range) * height
            }

            // Linear in time from the left margin. SleepMetricChartCard pads its range by an hour
            // on each side, so the points it keeps land inside the plot.
            fun timeToX(time: Long): Float {
                return left + ((time - startTime) / duration) * width
            }

            // An android.graphics.Paint is used because labels are drawn through the native
            // canvas. Its text size is taken from 9sp in the current density.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = TextTertiary.toArgb()
                textSize = 9.sp.toPx()
            }

            // Each axis label gets a faint grid line and its number at x 0. The baseline is
            // shifted down by a third of the text size so the number sits roughly centred on its
            // line.
            axis.labels.forEach { label ->
                val y = valueToY(label)
                drawLine(DividerThin.copy(alpha = 0.3f), Offset(left, y), Offset(size.width, y), strokeWidth = 0.5f)
                drawContext.canvas.nativeCanvas.drawText(label.toString(), 0f, y + paint.textSize / 3f, paint)
            }

            // Sessions are drawn as faint gold bands behind the curve, covering the full plot
            // height.
            sessions.forEach { session ->
                val x1 = timeToX(session.startTime)
                val x2 = timeToX(session.endTime)
                drawRect(Gold.copy(alpha = 0.05f), Offset(x1, top), Size(x2 - x1, height))
            }

            // The path starts at the first point and then draws a line to every point, the first
            // one included, which adds only a zero-length segment. Points must come in time order;
            // SleepMetricChartCard passes them sorted.
            val linePoints = points.map { point -> Offset(timeToX(point.timestamp), valueToY(point.value)) }
            if (linePoints.isNotEmpty()) {
                val path = Path().apply {
                    moveTo(linePoints.first().x, linePoints.first().y)
                    linePoints.forEach { lineTo(it.x, it.y) }
                }
                drawPath(path, lineColor, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            points.forEach { point ->
                val center = Offset(timeToX(point.timestamp), valueToY(point.value))
                // The selected marker is matched by timestamp, so every point sharing that
                // timestamp is drawn at the larger radius.
                val radius = if (point.timestamp == selectedPoint?.timestamp) 4.5.dp.toPx() else 3.dp.toPx()
                drawCircle(lineColor, radius = radius, center = center)
            }
        }

        selectedPoint?.let { point ->
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .background(LocalRingColors.current.tooltipBg, RingRadius.sm)
                    .padding(8.dp),
            ) {
                Text(
                    "${formatter.formatTime(point.timestamp)}  ${valueFormatter(point.value)}",
                    color = LocalRingColors.current.tooltipText,
                    fontSize = 10.sp,
                )
            }
        }
    }
}

/**
 * Returns the state's current value. Reading value inside a composition subscribes that
 * composition to later changes.
 */
private fun readSleepMetricPoint(state: MutableState<SleepMetricPoint?>): SleepMetricPoint? {
    return state.value
}

/**
 * Equal min and max are widened by one on each side, so the value range is never zero. The labels
 * are five evenly spaced values from max down to min, rounded and then de-duplicated. Example: 60
 * and 60 give 59..61 with labels 61, 61, 60, 60, 59, reduced to 61, 60, 59. And 58..72 gives 72,
 * 69, 65, 62, 58.
 */
private fun buildSleepMetricAxis(minValue: Int, maxValue: Int): SleepMetricAxis {
    val safeMin = if (minValue == maxValue) minValue - 1 else minValue
    val safeMax = if (minValue == maxValue) maxValue + 1 else maxValue
    return SleepMetricAxis(
        min = safeMin,
        max = safeMax,
        labels = (0..4).map { index ->
            (safeMax - (safeMax - safeMin) * index / 4f).roundToInt()
        }.distinct()
    )
}

/**
 * Keeps records whose time falls in any session, inclusive at both ends, and returns them sorted
 * by time. Either list being empty yields an empty list. Each record is checked against every
 * session, so the cost grows with records times sessions.
 */
private fun <T> filterRecordsInSleep(
    records: List<T>,
    sessions: List<SleepSessionEntity>,
    selector: (T) -> Long
): List<T> {
    if (records.isEmpty() || sessions.isEmpty()) return emptyList()
    val sortedSessions = sessions.sortedBy { it.startTime }
    return records.filter { record ->
        val time = selector(record)
        sortedSessions.any { session -> time in session.startTime..session.endTime }
    }.sortedBy(selector)
}

/**
 * Returns the element closest in time to targetTime, or null if the list is empty or the closest
 * element lies farther than maxDistanceMs away (30 minutes by default). Example: readings at 01:00
 * and 01:40 with target 01:25 return the 01:40 one, 15 minutes off. On a tie the earlier element
 * in the list wins.
 */
internal fun <T> List<T>.nearestByTime(
    targetTime: Long,
    timestampOf: (T) -> Long,
    maxDistanceMs: Long = 30 * 60_000L
): T? {
    val nearest = minByOrNull { abs(timestampOf(it) - targetTime) } ?: return null
    return nearest.takeIf { abs(timestampOf(it) - targetTime) <= maxDistanceMs }
}

/**
 * Whole hours use hmFormat with hours and minutes; anything under an hour uses mFormat. Example:
 * 125 gives hours 2 and minutes 5, and 45 gives 45 with mFormat. On an exact hour, any ".0h" in
 * the formatted text becomes "h".
 */
private fun formatMinutes(minutes: Int, hmFormat: String, mFormat: String): String {
    val hours = minutes / 60
    val mins = minutes % 60
    return if (hours > 0) {
        val text = String.format(hmFormat, hours, mins)
        // 整点时去掉多余的 ".0"
        if (mins == 0) text.replace(".0h", "h") else text
    } else {
        String.format(mFormat, mins)
    }
}

// 读取当前账号。
private fun readUserAccount(state: State<UserAccount>): UserAccount {
    return state.value
}


/**
 * Writes the tab into the given state holder; any composition reading that state recomposes with
 * the new tab.
 */
private fun setSleepDetailTab(state: MutableState<SleepDetailTab>, tab: SleepDetailTab) {
    state.value = tab
}

// 读取当前日期。
internal fun readDateKey(state: State<DateKey>): DateKey {
    return state.value
}

private fun readString(state: State<String>): String {
    return state.value
}

/**
 * Returns the day detail currently held by the state, which is null until a value arrives.
 */
private fun readSleepDayDetail(state: State<SleepDayDetail?>): SleepDayDetail? {
    return state.value
}

/**
 * Each of these typed readers returns the state's current list unchanged.
 */
private fun readSleepSessions(state: State<List<SleepSessionEntity>>): List<SleepSessionEntity> {
    return state.value
}

private fun readSleepStages(state: State<List<SleepStageEntity>>): List<SleepStageEntity> {
    return state.value
}

private fun readHeartRates(state: State<List<HeartRateEntity>>): List<HeartRateEntity> {
    return state.value
}

private fun readBloodOxygens(state: State<List<BloodOxygenEntity>>): List<BloodOxygenEntity> {
    return state.value
}

private fun readHrvs(state: State<List<HrvEntity>>): List<HrvEntity> {
    return state.value
}

/**
 * Unlike the screen's score state, this reader takes a non-null SleepScoreResult state.
 */
private fun readSleepScore(state: State<SleepScoreResult>): SleepScoreResult {
    return state.value
}

/**
 * A null info clears the state. In SleepStageChart, a null tooltip state means no overlay is
 * composed.
 */
private fun setTooltipInfo(state: MutableState<TooltipInfo?>, info: TooltipInfo?) {
    state.value = info
}

/**
 * A null point clears the selection held in the given state.
 */
private fun setSleepMetricPoint(state: MutableState<SleepMetricPoint?>, point: SleepMetricPoint?) {
    state.value = point
}

/**
 * Maps a stage code to its label in the same 0..3 order as stageYRange and stageColor. Any other
 * code, negatives included, gets otherStageName.
 */
internal fun getStageName(
    stage0Name: String,
    stage1Name: String,
    stage2Name: String,
    stage3Name: String,
    otherStageName: String,
    stageType: Int
): String {
    return when (stageType) {
        0 -> stage0Name
        1 -> stage1Name
        2 -> stage2Name
        3 -> stage3Name
        else -> otherStageName
    }
}
