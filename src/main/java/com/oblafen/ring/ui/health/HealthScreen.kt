/*
 * Builds the health tab for one selected day. The user, device and day form a query key, and each
 * metric's readings for that day are collected from the repositories into a HealthDataBundle, with
 * sleep, activity and heart-rate summaries loaded alongside. Every value starts from
 * mainViewModel.healthScreenCache when its key matches, and a fresh cache is written back after
 * any change. Metric cards show the latest reading per metric, in the order of
 * HealthMetricVisibilityPolicy's visible functions, and each pill comes from capabilityPillRes.
 * The quick date strip and the month calendar both write selectedDate and keep the strip's start
 * in step with it.
 */
package com.oblafen.ring.ui.health

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.model.CapabilityFunction
import com.oblafen.ring.data.ble.model.CapabilityState
import com.oblafen.ring.data.ble.model.HealthMetricVisibilityPolicy
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.domain.repository.ActivityOverview
import com.oblafen.ring.domain.repository.StepSummary
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import com.oblafen.ring.ui.common.rememberUnitFormatter
import com.oblafen.ring.ui.navigation.Routes
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart
import java.time.LocalDate

/**
 * 健康页：选择最近 7 天中的一天（或从月历选任一天），显示当天睡眠、活动和各项指标的最新读数。点卡片进入该指标详情，
 * 点右侧胶囊（已连接且戒指支持时）进入测量页。
 */
@Composable
fun HealthScreen(navController: NavHostController, mainViewModel: MainViewModel) {
    // The application object must be a RingApp, or this cast throws.
    val app = LocalContext.current.applicationContext as RingApp
    val colors = LocalRingColors.current
    val timeFormatter = rememberAppTimeFormatter()
    val units = rememberUnitFormatter()
    val user by mainViewModel.user.collectAsStateWithLifecycle()
    val deviceId by mainViewModel.deviceId.collectAsStateWithLifecycle()
    val isConnected by mainViewModel.isConnected.collectAsStateWithLifecycle()
    val today by app.appDateProvider.currentDateKey.collectAsStateWithLifecycle()
    // The selection starts at the today of first composition and does not move if today later
    // changes.
    val selectedDate = remember { mutableStateOf(today) }
    // The strip starts six days back, so today is its last cell.
    val quickStart = remember { mutableStateOf(today.plusDays(-6)) }
    val userId = user?.userId
    val did = deviceId
    val date = selectedDate.value
    val start = app.appDateProvider.startOfDay(date)
    val end = app.appDateProvider.endOfDay(date)
    // User, device and day make up one key; the flows, producers and cache below all reset when
    // any part of it changes, and a missing user or device appears as null inside it.
    val queryKey = "$userId|$did|$date"
    // The cache is used only when it was written for this same key; otherwise every value starts
    // empty or null.
    val cache = mainViewModel.healthScreenCache?.takeIf { it.queryKey == queryKey }

    // One day of readings per metric; an unknown user or device reads as no readings.
    @Composable
    fun <T> dayRecords(name: String, load: (Long, String) -> kotlinx.coroutines.flow.Flow<List<T>>, cached: List<T>?): List<T> {
        // The flow is remembered per key, so recomposition reuses it rather than opening another
        // query; without a user or device it emits one empty list. The load lambda captures start
        // and end, which derive from the day in the key.
        val flow = remember(queryKey) { if (userId != null && did != null) load(userId, did) else flowOf(emptyList()) }
        // Each metric gets its own cache name, "health_" plus its short name plus the key, and
        // starts from the cached list or from an empty one.
        return flow.collectHealthStateWithCache("health_$name|$queryKey", mainViewModel, cached ?: emptyList()).value
    }
    val repo = app.healthRepository
    // The ECG list comes straight from the database's ECG DAO; every other metric comes from the
    // health repository, all over the same day window.
    val bundle = HealthDataBundle(
        heartRates = dayRecords("hr", { u, d -> repo.observeHeartRate(u, d, start, end) }, cache?.healthData?.heartRates),
        bloodOxygens = dayRecords("bo", { u, d -> repo.observeBloodOxygen(u, d, start, end) }, cache?.healthData?.bloodOxygens),
        bloodPressures = dayRecords("bp", { u, d -> repo.observeBloodPressure(u, d, start, end) }, cache?.healthData?.bloodPressures),
        hrvs = dayRecords("hrv", { u, d -> repo.observeHrv(u, d, start, end) }, cache?.healthData?.hrvs),
        bloodSugars = dayRecords("bs", { u, d -> repo.observeBloodSugar(u, d, start, end) }, cache?.healthData?.bloodSugars),
        pressures = dayRecords("pressure", { u, d -> repo.observePressure(u, d, start, end) }, cache?.healthData?.pressures),
        temperatures = dayRecords("temp", { u, d -> repo.observeTemperature(u, d, start, end) }, cache?.healthData?.temperatures),
        ecgs = dayRecords("ecg", { u, d -> AppDatabase.getInstance(app).ecgRecordDao().observeRange(u, d, start, end) }, cache?.healthData?.ecgs),
        bloodLipids = dayRecords("lipid", { u, d -> repo.observeBloodLipids(u, d, start, end) }, cache?.healthData?.bloodLipids),
        uricAcids = dayRecords("uric", { u, d -> repo.observeUricAcids(u, d, start, end) }, cache?.healthData?.uricAcids),
    )
    // The night that ended on the selected day.
    val sleepSessions = dayRecords("sleep", { u, d -> repo.observeSleep(u, d, date.value, date.value) }, cache?.sleepSessions)
    // Starts from the cached summary and, for a known user and device, collects the day's activity
    // overview through ActivitySummaryCollector, which is handed a collector that writes each
    // StepSummary into the state; collection runs until the key changes.
    val stepSummary by produceState(cache?.stepSummary, queryKey) {
        if (userId != null && did != null) {
            app.healthOverviewRepository.observeActivityOverview(userId, did, date)
                .collect(ActivitySummaryCollector<ActivityOverview?>(FlowCollector<StepSummary?> { value = it }))
        }
    }
    // The summary is also keyed on the number of heart-rate readings, so each new reading of the
    // day reloads it.
    val heartRateSummary by produceState(cache?.heartRateSummary, queryKey, bundle.heartRates.size) {
        if (userId != null && did != null) value = loadHeartRateSummary(repo, userId, did, start, end)
    }
    // Whenever the key, any list or either summary changes, a fresh cache replaces the view
    // model's, holding the values the screen last had.
    LaunchedEffect(queryKey, bundle, sleepSessions, stepSummary, heartRateSummary) {
        mainViewModel.healthScreenCache = HealthScreenCache(queryKey, bundle, sleepSessions, stepSummary, heartRateSummary)
    }
    // There is one flow per device: onStart first emits the cached capabilities when there are
    // any, so cards can be filtered before the live flow's first value; with no device the flow is
    // empty and the map stays empty.
    val capabilities by remember(did) {
        did?.let { id ->
            app.deviceCapabilityRepository.observeCapabilities(id)
                .onStart { app.deviceCapabilityRepository.getCachedCapabilities(id)?.takeIf { it.isNotEmpty() }?.let { emit(it) } }
        } ?: emptyFlow()
    }.collectAsStateWithLifecycle(emptyMap<CapabilityFunction, CapabilityState>())
    // The email is null when there is no email auth repository or no session; the visibility
    // policy gets it as it is.
    val email = app.emailAuthRepository?.sessionState?.collectAsStateWithLifecycle()?.value?.email
    // The layout mode is read from preferences once; the toggle below writes both the state and
    // the preference.
    val layoutMode = remember { mutableStateOf(HealthMetricLayoutMode.fromPreferenceValue(app.healthSettingsPreferences.getHealthMetricLayoutMode())) }
    val calendarVisible = remember { mutableStateOf(false) }

    val maxFormat = stringResource(R.string.health_stat_max_format)
    // The max text comes from the format string and the summary's maxBpm; temperatures go through
    // the unit formatter, with value and unit joined without a space.
    val displays = healthMetricDisplays(bundle, heartRateSummary?.maxBpm?.let { maxFormat.format(it) }, timeFormatter::formatTime) { celsius ->
        units.formatTemperatureCelsius(celsius.toDouble()).let { it.valueText + it.unitText }
    }
    // Capabilities not loaded yet count as unknown (null) for the policy.
    val visible = HealthMetricVisibilityPolicy.visibleFunctions(capabilities.takeIf { it.isNotEmpty() }, isConnected, email)
    // Cards follow the order of the visible functions, and a visible function with no matching
    // display is dropped.
    val metrics = visible.mapNotNull { function -> displays.firstOrNull { it.type.capability == function } }.map { display ->
        val function = display.type.capability
        // The pill depends on whether any capabilities are loaded, whether this one is supported
        // and on the connection; a function missing from the map counts as supported, since only
        // UNSUPPORTED is excluded.
        display.copy(pillRes = capabilityPillRes(capabilities.isNotEmpty(), capabilities[function] != CapabilityState.UNSUPPORTED, isConnected))
    }

    Column(Modifier.fillMaxSize().background(colors.bgMain).verticalScroll(rememberScrollState()).padding(horizontal = 22.dp)) {
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.tab_health), Modifier.weight(1f), color = colors.textPrimary, style = MaterialTheme.typography.headlineSmall)
            // The button names the other mode; tapping it switches to that mode and stores it.
            val grid = layoutMode.value == HealthMetricLayoutMode.GRID
            Text(
                stringResource(if (grid) R.string.health_layout_list else R.string.health_layout_grid),
                modifier = Modifier.clip(RingRadius.pill).clickable {
                    layoutMode.value = if (grid) HealthMetricLayoutMode.LIST else HealthMetricLayoutMode.GRID
                    app.healthSettingsPreferences.setHealthMetricLayoutMode(layoutMode.value.toPreferenceValue())
                }.padding(horizontal = 12.dp, vertical = 6.dp),
                color = colors.accentLight,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Spacer(Modifier.height(12.dp))
        // The selected day's month; it opens the month calendar.
        Row(Modifier.clip(RingRadius.md).clickable { calendarVisible.value = true }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The header shows the selected day's year and month.
            val local = date.toLocalDate()
            Text(stringResource(R.string.calendar_header_format, local.year, local.monthValue), color = colors.textSecondary, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.width(6.dp))
            Image(painterResource(R.drawable.ic_calendar), null, Modifier.size(16.dp))
        }
        Spacer(Modifier.height(8.dp))
        QuickDateStrip(quickStart, selectedDate, today)
        Spacer(Modifier.height(16.dp))
        // Sleep sums all of the day's sessions, so 450 minutes reads "7h 30m" and zero reads "--";
        // the sub line is the earliest start time.
        HealthCard(
            iconRes = R.drawable.ic_moon,
            title = stringResource(R.string.sleep_detail_title),
            value = sleepSessions.sumOf { it.totalMinutes }.takeIf { it > 0 }?.let { "${it / 60}h ${it % 60}m" } ?: "--",
            sub = sleepSessions.minOfOrNull { it.startTime }?.let(timeFormatter::formatTime).orEmpty(),
            onClick = { navController.navigate(Routes.SleepDetail.createRoute(date.value)) },
        )
        Spacer(Modifier.height(10.dp))
        // Activity shows the steps, and its sub line joins the distance (value, space, unit) and
        // the calories with a middle dot; it stays "--" and blank until a summary arrives.
        HealthCard(
            iconRes = R.drawable.ic_steps,
            title = stringResource(R.string.ai_detail_section_activity),
            value = stepSummary?.totalSteps?.toString() ?: "--",
            sub = stepSummary?.let { units.formatDistanceMeters(it.totalDistanceMeters.toDouble()).let { d -> d.valueText + " " + d.unitText } + " · ${it.totalCaloriesKcal} kcal" }.orEmpty(),
            onClick = { navController.navigate(Routes.StepsDetail.route) },
        )
        // Grid mode puts two cards in each row, so seven metrics give rows of 2, 2, 2 and 1.
        val columns = if (layoutMode.value == HealthMetricLayoutMode.GRID) 2 else 1
        metrics.chunked(columns).forEach { row ->
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { display ->
                    HealthCard(
                        iconRes = display.iconRes,
                        title = stringResource(display.titleRes),
                        value = display.value + if (display.unit.isNotEmpty()) " ${display.unit}" else "",
                        sub = display.sub,
                        onClick = { navController.navigate(display.type.detailRoute(date)) },
                        pillRes = display.pillRes,
                        onPill = { navController.navigate(display.type.measureRoute) },
                        modifier = Modifier.weight(1f),
                        grid = columns == 2,
                    )
                }
                // A short last row gets an empty weighted spacer, so its single card keeps half
                // the width instead of stretching.
                if (row.size < columns) Spacer(Modifier.weight(1f))
            }
        }
        Spacer(Modifier.height(96.dp))
    }
    // The calendar dialog is composed outside the scrolling column, and only while its flag is
    // set.
    if (calendarVisible.value) HealthCalendar(selectedDate, calendarVisible, quickStart, today)
}

/** Month calendar of the tab (months zero-based, as its actions take them); days after today can't be picked. */
@Composable
private fun HealthCalendar(selectedDate: MutableState<DateKey>, calendarVisible: MutableState<Boolean>, quickStart: MutableState<DateKey>, today: DateKey) {
    val colors = LocalRingColors.current
    // The shown year and month start from the selected day each time the dialog opens; the month
    // is stored zero-based, hence the minus one here and the plus one below.
    val calendarYear = remember { mutableIntStateOf(selectedDate.value.toLocalDate().year) }
    val calendarMonth = remember { mutableIntStateOf(selectedDate.value.toLocalDate().monthValue - 1) }
    // The pick action is given every state it may update: the shown year and month, the selection,
    // the dialog flag and the strip start.
    val pick = DayPickAction(calendarYear, calendarMonth, selectedDate, calendarVisible, quickStart)
    val first = LocalDate.of(calendarYear.intValue, calendarMonth.intValue + 1, 1)
    val weekdays = listOf(
        R.string.calendar_weekday_mon, R.string.calendar_weekday_tue, R.string.calendar_weekday_wed, R.string.calendar_weekday_thu,
        R.string.calendar_weekday_fri, R.string.calendar_weekday_sat, R.string.calendar_weekday_sun,
    )
    // Dismissing the dialog goes through an action built on the visibility flag.
    Dialog(onDismissRequest = CalendarDismissAction(calendarVisible)) {
        Column(Modifier.clip(RingRadius.lg).background(colors.surface2).padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.calendar_header_format, first.year, first.monthValue), Modifier.weight(1f), color = colors.textPrimary, style = MaterialTheme.typography.titleMedium)
                // Month stepping gets both the month and the year states.
                TextButton(onClick = MonthBackAction(calendarMonth, calendarYear)) { Text("‹") }
                TextButton(onClick = MonthForwardAction(calendarMonth, calendarYear)) { Text("›") }
            }
            Row { weekdays.forEach { Text(stringResource(it), Modifier.weight(1f), color = colors.textTertiary, textAlign = TextAlign.Center) } }
            // Monday-first weeks; 0 is an empty cell before the month's first day.
            (List(first.dayOfWeek.value - 1) { 0 } + (1..first.lengthOfMonth())).chunked(7).forEach { week ->
                Row {
                    week.forEach { day ->
                        val key = if (day > 0) DateKey.fromLocalDate(first.withDayOfMonth(day)) else null
                        // Blank cells have no key, and real days are enabled only when their key's
                        // value is not after today's, compared as strings; disabled days are
                        // greyed and ignore taps.
                        val enabled = key != null && key.value <= today.value
                        Text(
                            if (key != null) day.toString() else "",
                            modifier = Modifier.weight(1f).clip(RingRadius.md)
                                .background(if (key == selectedDate.value) colors.accentSoft else colors.surface2)
                                .clickable(enabled = enabled) { pick(day) }.padding(vertical = 8.dp),
                            color = if (enabled) colors.textPrimary else colors.textTertiary,
                            textAlign = TextAlign.Center,
                        )
                    }
                    // The last week is padded with spacers, so its cells keep a seventh of the
                    // width.
                    repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/** Seven days from the strip's start; the strip never runs past today. */
@Composable
private fun QuickDateStrip(quickStart: MutableState<DateKey>, selectedDate: MutableState<DateKey>, today: DateKey) {
    val colors = LocalRingColors.current
    val weekdays = listOf(
        R.string.detail_weekday_mon, R.string.detail_weekday_tue, R.string.detail_weekday_wed, R.string.detail_weekday_thu,
        R.string.detail_weekday_fri, R.string.detail_weekday_sat, R.string.detail_weekday_sun,
    )
    // The strip takes seven consecutive keys from its start and drops any after today, so it can
    // hold fewer than seven cells; the weekday label index is the dayOfWeek value minus one,
    // Monday first.
    val days = (0..6).map { quickStart.value.plusDays(it) }.filter { it.value <= today.value }.map { key ->
        val local = key.toLocalDate()
        HealthQuickDate(weekdays[local.dayOfWeek.value - 1], local.dayOfMonth, key)
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        days.forEach { day ->
            val selected = day.dateKey == selectedDate.value
            Column(
                modifier = Modifier
                    .clip(RingRadius.md)
                    .background(if (selected) colors.accentSoft else colors.surface2)
                    .clickable {
                        selectedDate.value = day.dateKey
                        // A strip day already lies inside the strip, so this call leaves the start
                        // where it is.
                        ensureSelectedInQuickView(quickStart, selectedDate)
                    }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(day.dayNameRes), color = colors.textTertiary, style = MaterialTheme.typography.labelSmall)
                Text(day.dayOfMonth.toString(), color = if (selected) colors.accentLight else colors.textPrimary, style = MaterialTheme.typography.titleSmall)
            }
        }
    }
}

/** Moves the seven-day quick strip so that it holds the selected day, keeping it at its far end. */
internal fun ensureSelectedInQuickView(quickSelectStartDateKey: MutableState<DateKey>, selectedDateKey: MutableState<DateKey>) {
    val start = quickSelectStartDateKey.value.toLocalDate()
    val selected = selectedDateKey.value.toLocalDate()
    // A day inside start..start+6 leaves the strip unchanged; only a day outside that range moves
    // it.
    if (selected.isBefore(start) || selected.isAfter(start.plusDays(6))) {
        quickSelectStartDateKey.value = selectedDateKey.value.plusDays(-6)
    }
}

/**
 * One card serves sleep, activity and every metric. The caller's modifier comes first so a grid
 * row's weight applies, and the clip precedes the click so the ripple keeps the rounded corners.
 * The padding comes last, so the whole card, padding included, takes the tap.
 */
@Composable
private fun HealthCard(
    iconRes: Int,
    title: String,
    value: String,
    sub: String,
    onClick: () -> Unit,
    pillRes: Int? = null,
    onPill: () -> Unit = {},
    modifier: Modifier = Modifier,
    grid: Boolean = false,
) {
    val colors = LocalRingColors.current
    val card = modifier
        .fillMaxWidth()
        .clip(RingRadius.lg)
        .border(1.dp, colors.dividerThin, RingRadius.lg)
        .background(colors.surface2)
        .clickable(onClick = onClick)
        .padding(14.dp)
    @Composable
    fun Texts() {
        Text(title, color = colors.textSecondary, style = MaterialTheme.typography.labelMedium)
        Text(value, color = colors.textPrimary, style = MaterialTheme.typography.titleLarge)
        // The sub line is left out when it is empty.
        if (sub.isNotEmpty()) Text(sub, color = colors.textTertiary, style = MaterialTheme.typography.labelSmall)
    }
    // A grid card (half the width) stacks its icon, texts and pill.
    if (grid) Column(card) {
        // Grid cards put a 24 dp icon above the text, while list cards put a 32 dp icon beside it.
        Image(painterResource(iconRes), null, Modifier.size(24.dp), colorFilter = ColorFilter.tint(colors.accent))
        Spacer(Modifier.height(8.dp))
        Texts()
        Spacer(Modifier.height(8.dp))
        Pill(pillRes, onPill)
    } else Row(card, verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(iconRes), null, Modifier.size(32.dp), colorFilter = ColorFilter.tint(colors.accent))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) { Texts() }
        Pill(pillRes, onPill)
    }
}

@Composable
private fun Pill(pillRes: Int?, onPill: () -> Unit) {
    val colors = LocalRingColors.current
    // A null pillRes draws no pill at all; any pill other than measure is shown greyed and ignores
    // taps.
    if (pillRes != null) {
        // Only a pill saying "measure" opens the measurement.
        val active = pillRes == R.string.health_action_measure
        Text(
            stringResource(pillRes),
            modifier = Modifier
                .clip(RingRadius.pill)
                .background(if (active) colors.accentSoft else colors.dividerThin)
                .clickable(enabled = active, onClick = onPill)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = if (active) colors.accentLight else colors.textTertiary,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** Latest reading of the day per metric card; the pill is filled in by the caller. */
private fun healthMetricDisplays(
    bundle: HealthDataBundle,
    maxBpmText: String?,
    time: (Long) -> String,
    temperature: (Float) -> String,
): List<HealthMetricDisplay> {
    // Latest means the highest timestamp, or the start time for ECG; maxByOrNull gives null on an
    // empty list, which shows as "--" with an empty sub line.
    fun <T> latest(list: List<T>, timeOf: (T) -> Long) = list.maxByOrNull(timeOf)
    val hr = latest(bundle.heartRates) { it.timestamp }
    val bo = latest(bundle.bloodOxygens) { it.timestamp }
    val hrv = latest(bundle.hrvs) { it.timestamp }
    val bp = latest(bundle.bloodPressures) { it.timestamp }
    val pressure = latest(bundle.pressures) { it.timestamp }
    val sugar = latest(bundle.bloodSugars) { it.timestamp }
    val temp = latest(bundle.temperatures) { it.timestamp }
    val ecg = latest(bundle.ecgs) { it.startedAt }
    val lipid = latest(bundle.bloodLipids) { it.timestamp }
    val uric = latest(bundle.uricAcids) { it.timestamp }
    // Every card starts with the checking pill, which the caller replaces.
    val pill = R.string.health_action_checking
    // Heart rate's sub line joins the reading time and the max text with a middle dot, dropping
    // whichever is missing. The pressure card has no unit, and temperature carries its unit inside
    // the formatted value, so neither gets a trailing unit. Blood sugar shows one decimal and
    // total cholesterol two, while pressure and uric acid are cut to whole numbers. This list's
    // order doesn't set the order of the cards.
    return listOf(
        HealthMetricDisplay(HealthMetricType.HEART_RATE, R.string.hr_measure_title, R.drawable.ic_heart_measure, hr?.bpm?.toString() ?: "--",
            unit = "bpm", sub = listOfNotNull(hr?.let { time(it.timestamp) }, maxBpmText).joinToString(" · "), pillRes = pill),
        HealthMetricDisplay(HealthMetricType.BLOOD_OXYGEN, R.string.bo_measure_title, R.drawable.ic_love, bo?.spo2?.toString() ?: "--",
            unit = "%", sub = bo?.let { time(it.timestamp) }.orEmpty(), pillRes = pill),
        HealthMetricDisplay(HealthMetricType.HRV, R.string.hrv_measure_title, R.drawable.ic_hrv, hrv?.hrvValue?.toString() ?: "--",
            unit = "ms", sub = hrv?.let { time(it.timestamp) }.orEmpty(), pillRes = pill),
        HealthMetricDisplay(HealthMetricType.BLOOD_PRESSURE, R.string.bp_measure_title, R.drawable.ic_blood_pressure_big,
            bp?.let { "${it.systolic}/${it.diastolic}" } ?: "--", unit = "mmHg", sub = bp?.let { time(it.timestamp) }.orEmpty(), pillRes = pill),
        HealthMetricDisplay(HealthMetricType.PRESSURE, R.string.pressure_measure_title, R.drawable.ic_pressure,
            pressure?.pressureValue?.toInt()?.toString() ?: "--", sub = pressure?.let { time(it.timestamp) }.orEmpty(), pillRes = pill),
        HealthMetricDisplay(HealthMetricType.BLOOD_SUGAR, R.string.bs_measure_title, R.drawable.ic_blood_sugar,
            sugar?.bloodSugarMmol?.let { String.format("%.1f", it) } ?: "--", unit = "mmol/L", sub = sugar?.let { time(it.timestamp) }.orEmpty(), pillRes = pill),
        HealthMetricDisplay(HealthMetricType.TEMPERATURE, R.string.temp_measure_title, R.drawable.ic_temperature,
            temp?.temperature?.let(temperature) ?: "--", sub = temp?.let { time(it.timestamp) }.orEmpty(), pillRes = pill),
        HealthMetricDisplay(HealthMetricType.ECG, R.string.ecg_measure_title, R.drawable.ic_heart_measure, ecg?.heartRate?.toString() ?: "--",
            unit = "bpm", sub = ecg?.let { time(it.startedAt) }.orEmpty(), pillRes = pill),
        HealthMetricDisplay(HealthMetricType.BLOOD_LIPID, R.string.health_metric_blood_lipid, R.drawable.ic_blood_lipid,
            lipid?.totalCholesterolMmol?.let { String.format("%.2f", it) } ?: "--", unit = "mmol/L", sub = lipid?.let { time(it.timestamp) }.orEmpty(), pillRes = pill),
        HealthMetricDisplay(HealthMetricType.URIC_ACID, R.string.health_metric_uric_acid, R.drawable.ic_uric_acid,
            uric?.uricAcidUmol?.toInt()?.toString() ?: "--", unit = "μmol/L", sub = uric?.let { time(it.timestamp) }.orEmpty(), pillRes = pill),
    )
}

/**
 * Maps each card type to the capability used by the visibility policy and by the pill lookup;
 * blood sugar maps to BLOOD_GLUCOSE. The when is exhaustive, so any new type must be added here.
 */
private val HealthMetricType.capability: CapabilityFunction
    get() = when (this) {
        HealthMetricType.HEART_RATE -> CapabilityFunction.HEART_RATE
        HealthMetricType.BLOOD_OXYGEN -> CapabilityFunction.BLOOD_OXYGEN
        HealthMetricType.HRV -> CapabilityFunction.HRV
        HealthMetricType.BLOOD_PRESSURE -> CapabilityFunction.BLOOD_PRESSURE
        HealthMetricType.PRESSURE -> CapabilityFunction.PRESSURE
        HealthMetricType.BLOOD_SUGAR -> CapabilityFunction.BLOOD_GLUCOSE
        HealthMetricType.TEMPERATURE -> CapabilityFunction.TEMPERATURE
        HealthMetricType.ECG -> CapabilityFunction.ECG
        HealthMetricType.BLOOD_LIPID -> CapabilityFunction.BLOOD_LIPID
        HealthMetricType.URIC_ACID -> CapabilityFunction.URIC_ACID
    }

/**
 * Heart rate, blood oxygen and temperature details open at the selected day, and the other detail
 * routes take no date; the ECG card opens the measure page instead of a detail page.
 */
private fun HealthMetricType.detailRoute(date: DateKey): String = when (this) {
    HealthMetricType.HEART_RATE -> Routes.HeartRateDetail.createRoute(date.value)
    HealthMetricType.BLOOD_OXYGEN -> Routes.BloodOxygenDetail.createRoute(date.value)
    HealthMetricType.HRV -> Routes.HrvDetail.route
    HealthMetricType.BLOOD_PRESSURE -> Routes.BloodPressureDetail.route
    HealthMetricType.PRESSURE -> Routes.PressureDetail.route
    HealthMetricType.BLOOD_SUGAR -> Routes.BloodSugarDetail.route
    HealthMetricType.TEMPERATURE -> Routes.TemperatureDetail.createRoute(date.value)
    HealthMetricType.ECG -> Routes.EcgMeasure.createRoute()
    HealthMetricType.BLOOD_LIPID -> Routes.BloodLipidDetail.route
    HealthMetricType.URIC_ACID -> Routes.UricAcidDetail.route
}

/**
 * The ECG measure route is built with createRoute's defaults, not with the reset flag the result
 * page passes.
 */
private val HealthMetricType.measureRoute: String
    get() = when (this) {
        HealthMetricType.HEART_RATE -> Routes.HeartRateMeasure.route
        HealthMetricType.BLOOD_OXYGEN -> Routes.BloodOxygenMeasure.route
        HealthMetricType.HRV -> Routes.HrvMeasure.route
        HealthMetricType.BLOOD_PRESSURE -> Routes.BloodPressureMeasure.route
        HealthMetricType.PRESSURE -> Routes.PressureMeasure.route
        HealthMetricType.BLOOD_SUGAR -> Routes.BloodSugarMeasure.route
        HealthMetricType.TEMPERATURE -> Routes.TemperatureMeasure.route
        HealthMetricType.ECG -> Routes.EcgMeasure.createRoute()
        HealthMetricType.BLOOD_LIPID -> Routes.BloodLipidMeasure.route
        HealthMetricType.URIC_ACID -> Routes.UricAcidMeasure.route
    }
