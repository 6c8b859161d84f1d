/*
 * Home of the sport tab: it shows today's steps and calories, three week charts, a picker for
 * sport type and indoor or outdoor, the recent sessions, and a button that opens the live workout.
 * Data comes from two repository flows over Monday to Sunday of the current week, collected for as
 * long as user, device and day stay the same. Every state holder is re-created when that
 * user/device/day key changes, and a cache in the view-model under the same key lets a return
 * visit show the last values at once. Both collectors receive all holders, both loaded flags, the
 * key and the view-model.
 */
package com.oblafen.ring.ui.sport

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.local.entity.ActivityDailySummaryEntity
import com.oblafen.ring.data.local.entity.SportSessionEntity
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import com.oblafen.ring.ui.common.rememberUnitFormatter
import com.oblafen.ring.ui.navigation.Routes
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.gold
import java.time.DayOfWeek
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.launch

/**
 * 运动首页：今日与本周的活动数据、最近的运动记录、选择运动类型并开始运动。
 * showBack is false in the sport tab, whose bottom bar the two paddings clear.
 */
@Composable
fun SportScreen(
    navController: NavHostController,
    mainViewModel: MainViewModel,
    showBack: Boolean = true,
    contentBottomPadding: Dp = 24.dp,
    startButtonBottomPadding: Dp = 24.dp,
) {
    val context = LocalContext.current
    // The cast assumes the application object is a RingApp.
    val app = remember { context.applicationContext as RingApp }
    val scheme = LocalRingColors.current
    val timeFormatter = rememberAppTimeFormatter()
    val unitFormatter = rememberUnitFormatter()
    // user and deviceId are null until their flows first emit, and the loading effect returns
    // early until both are known.
    val user by mainViewModel.user.collectAsStateWithLifecycle(initialValue = null)
    val deviceId by mainViewModel.deviceId.collectAsStateWithLifecycle(initialValue = null)
    // The state object itself is kept, as well as its current value, so the activity collector can
    // be handed it and read the day when each emission arrives.
    val currentDateKeyState = app.appDateProvider.currentDateKey.collectAsStateWithLifecycle()
    val today = currentDateKeyState.value
    val userId = user?.userId
    // previousOrSame gives the Monday of this week: a Wednesday goes back two days, and a Monday
    // stays put.
    val weekStartDateKey = DateKey.fromLocalDate(
        today.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    )
    // The cache from an earlier visit is used only when it came from the same user, device and day.
    val sportCacheQueryKey = "$userId|$deviceId|$today"
    // The cache is looked up once per key, so a later write to the view-model's cache does not
    // replace the holders already built.
    val cache = remember(sportCacheQueryKey) {
        mainViewModel.sportScreenCache?.takeIf { it.queryKey == sportCacheQueryKey }
    }
    val todaySessionsState = remember(sportCacheQueryKey) { mutableStateOf(cache?.todaySessions ?: emptyList()) }
    val recentSessionsState = remember(sportCacheQueryKey) { mutableStateOf(cache?.recentSessions ?: emptyList()) }
    val todayActivitySummaryState = remember(sportCacheQueryKey) {
        mutableStateOf<ActivityDailySummaryEntity?>(cache?.todayActivitySummary)
    }
    // Each week list has seven entries, Monday first, matching weekLabels and the chart x axis.
    val weekStepDataState = remember(sportCacheQueryKey) { mutableStateOf(cache?.weekStepData ?: List(7) { 0 }) }
    val weekSportCalorieDataState = remember(sportCacheQueryKey) {
        mutableStateOf(cache?.weekSportCalorieData ?: List(7) { 0 })
    }
    val weekTotalCalorieDataState = remember(sportCacheQueryKey) {
        mutableStateOf(cache?.weekTotalCalorieData ?: List(7) { 0 })
    }
    // With a cache both parts count as loaded at once; without one they start false.
    val sessionsLoadedState = remember(sportCacheQueryKey) { mutableStateOf(cache != null) }
    val activityLoadedState = remember(sportCacheQueryKey) { mutableStateOf(cache != null) }

    // A new key cancels the previous collections and starts new ones for the new user, device or
    // day.
    LaunchedEffect(sportCacheQueryKey) {
        val currentUserId = userId ?: return@LaunchedEffect
        val currentDeviceId = deviceId ?: return@LaunchedEffect
        // The week runs from the start of Monday to the end of the day six days later, which is
        // Sunday.
        val weekStartTime = app.appDateProvider.startOfDay(weekStartDateKey)
        val weekEndTime = app.appDateProvider.endOfDay(weekStartDateKey.plusDays(6))
        // collect does not return while its flow is open, so the sessions flow runs in a child
        // coroutine and the activity flow is collected in the effect body itself.
        launch {
            app.sportRepository.observeSessions(currentUserId, currentDeviceId, weekStartTime, weekEndTime)
                .collect(
                    SportSessionsCollector(
                        weekStartTime = weekStartTime,
                        todayStartTime = app.appDateProvider.startOfDay(today),
                        tomorrowStartTime = app.appDateProvider.endOfDay(today),
                        todaySessionsState = todaySessionsState,
                        recentSessionsState = recentSessionsState,
                        weekSportCalorieDataState = weekSportCalorieDataState,
                        sessionsLoadedState = sessionsLoadedState,
                        sportCacheQueryKey = sportCacheQueryKey,
                        mainViewModel = mainViewModel,
                        activityLoadedState = activityLoadedState,
                        todayActivitySummaryState = todayActivitySummaryState,
                        weekStepDataState = weekStepDataState,
                        weekTotalCalorieDataState = weekTotalCalorieDataState
                    )
                )
        }
        // Activity daily summaries come through this flow, and ActivitySummaryCollector uses
        // weekStartDateKey to place them in the week.
        app.sportRepository.observeActivityDailyWithRealtimeCompensation(
            currentUserId, currentDeviceId, weekStartTime, weekEndTime
        ).collect(
            ActivitySummaryCollector(
                weekStartDateKey = weekStartDateKey,
                currentDateKeyState = currentDateKeyState,
                todayActivitySummaryState = todayActivitySummaryState,
                weekStepDataState = weekStepDataState,
                weekTotalCalorieDataState = weekTotalCalorieDataState,
                activityLoadedState = activityLoadedState,
                sportCacheQueryKey = sportCacheQueryKey,
                mainViewModel = mainViewModel,
                sessionsLoadedState = sessionsLoadedState,
                todaySessionsState = todaySessionsState,
                recentSessionsState = recentSessionsState,
                weekSportCalorieDataState = weekSportCalorieDataState
            )
        )
    }

    // Type and outdoor choices are not keyed on the query, so they survive a new day or account
    // but are reset when the screen leaves composition.
    var selectedType by remember { mutableStateOf(SportType.WALK) }
    var isOutdoor by remember { mutableStateOf(true) }
    var activeTooltipKey by remember { mutableStateOf<String?>(null) }
    val weekLabels = listOf(
        stringResource(R.string.sport_week_mon),
        stringResource(R.string.sport_week_tue),
        stringResource(R.string.sport_week_wed),
        stringResource(R.string.sport_week_thu),
        stringResource(R.string.sport_week_fri),
        stringResource(R.string.sport_week_sat),
        stringResource(R.string.sport_week_sun),
    )
    val todaySummary = todayActivitySummaryState.value
    // The zone is read once, when the screen is first composed.
    val zoneId = remember { app.userSettingsProvider.currentZoneId() }

    Box(modifier = Modifier.fillMaxSize().background(scheme.bgMain)) {
        // The extra 64 dp lets the last record scroll clear of the start button that overlays the
        // bottom of the Box.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = contentBottomPadding + 64.dp)
        ) {
            RingTopBar(
                title = stringResource(R.string.sport_title),
                onBack = { navController.popBackStack() },
                showBack = showBack,
                actions = {
                    Text(
                        text = stringResource(R.string.sport_records),
                        color = gold,
                        modifier = Modifier
                            .clickable { navController.navigate(Routes.SportHistory.route, SportScreenNavigateSingleTop) }
                            .padding(8.dp)
                    )
                    Text(
                        text = stringResource(R.string.sport_trend),
                        color = gold,
                        modifier = Modifier
                            .clickable { navController.navigate(Routes.SportTrend.route, SportScreenNavigateSingleTop) }
                            .padding(8.dp)
                    )
                }
            )
            Column(
                modifier = Modifier.padding(horizontal = 22.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    SummaryItem(
                        label = stringResource(R.string.sport_metric_steps),
                        value = (todaySummary?.totalSteps ?: 0).toString(),
                        unit = stringResource(R.string.sport_steps_unit),
                        isGold = true
                    )
                    // Sport calories are summed from today's sessions, while the total beside them
                    // comes from the daily activity summary.
                    SummaryItem(
                        label = stringResource(R.string.sport_stat_calories),
                        value = todaySessionsState.value.sumOf(SportSessionCaloriesSelector).toString(),
                        unit = stringResource(R.string.sport_calories_unit)
                    )
                    SummaryItem(
                        label = stringResource(R.string.sport_total_calories_title_format, stringResource(R.string.sport_calories_unit)),
                        value = (todaySummary?.totalCalories ?: 0).toString(),
                        unit = ""
                    )
                }
                // The string key picks the unit, marks the total-calories chart and names the
                // chart whose tooltip is open.
                listOf(
                    Triple("steps", R.string.sport_steps_title_format, weekStepDataState.value),
                    Triple("sport_calories", R.string.sport_calories_title_format, weekSportCalorieDataState.value),
                    Triple("total_calories", R.string.sport_total_calories_title_format, weekTotalCalorieDataState.value),
                ).forEach { (key, titleRes, data) ->
                    val elapsed = today.toLocalDate().dayOfWeek.value
                    // Only one chart shows a tooltip at a time, because all three share
                    // activeTooltipKey.
                    TrendChartCard(
                        chartKey = key,
                        activeTooltipKey = activeTooltipKey,
                        onActiveTooltipKeyChange = { activeTooltipKey = it },
                        title = stringResource(
                            titleRes,
                            stringResource(if (key == "steps") R.string.sport_steps_unit else R.string.sport_calories_unit)
                        ),
                        avgText = stringResource(R.string.sport_avg_format, (data.take(elapsed).sum() / elapsed).toString()),
                        data = data,
                        maxValue = data.maxOrNull() ?: 1,
                        xLabels = weekLabels,
                        isWeekView = true,
                        elapsedBucketCount = elapsed,
                        isTotalCal = key == "total_calories",
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per SportType entry, and tapping one only changes the selection.
                    SportType.entries.forEach { type ->
                        TypeFilterChip(
                            label = stringResource(type.displayNameResId),
                            selected = type == selectedType,
                            onClick = { selectedType = type },
                        )
                    }
                }
                // The outdoor and indoor labels come from the selected type, so they change with
                // it.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TypeFilterChip(
                        label = stringResource(selectedType.outdoorTabResId),
                        selected = isOutdoor,
                        onClick = { isOutdoor = true },
                    )
                    TypeFilterChip(
                        label = stringResource(selectedType.indoorTabResId),
                        selected = !isOutdoor,
                        onClick = { isOutdoor = false },
                    )
                }
                Text(
                    text = stringResource(R.string.sport_recent),
                    color = scheme.textSecondary,
                    style = MaterialTheme.typography.titleSmall
                )
                // Each session is turned into a record, and tapping it opens that record's detail.
                recentSessionsState.value.forEach { session: SportSessionEntity ->
                    val record = session.toSportRecord()
                    SportRecordItem(
                        record = record,
                        currentDateKey = today,
                        zoneId = zoneId,
                        timeFormatter = timeFormatter,
                        unitFormatter = unitFormatter,
                        onClick = OpenSportDetailAction(navController, record),
                    )
                }
                Spacer(Modifier.height(8.dp))
            }
        }
        // The route carries the lowercase enum name and the outdoor flag of the current selection.
        Button(
            onClick = {
                navController.navigate(
                    Routes.SportActive.createRoute(selectedType.name.lowercase(), isOutdoor),
                    SportScreenNavigateSingleTop
                )
            },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(start = 22.dp, end = 22.dp, bottom = startButtonBottomPadding)
                .fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = scheme.bgMain)
        ) {
            Text(text = stringResource(R.string.sport_start))
        }
    }
}
