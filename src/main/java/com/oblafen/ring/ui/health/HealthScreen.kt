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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.model.CapabilityFunction
import com.oblafen.ring.data.ble.model.CapabilityState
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

/**
 * 健康页：选择最近 7 天中的一天，显示当天睡眠、活动和各项指标的最新读数。点卡片进入该指标详情，
 * 点右侧胶囊（已连接且戒指支持时）进入测量页。
 */
@Composable
fun HealthScreen(navController: NavHostController, mainViewModel: MainViewModel) {
    val app = LocalContext.current.applicationContext as RingApp
    val colors = LocalRingColors.current
    val timeFormatter = rememberAppTimeFormatter()
    val units = rememberUnitFormatter()
    val user by mainViewModel.user.collectAsStateWithLifecycle()
    val deviceId by mainViewModel.deviceId.collectAsStateWithLifecycle()
    val isConnected by mainViewModel.isConnected.collectAsStateWithLifecycle()
    val today by app.appDateProvider.currentDateKey.collectAsStateWithLifecycle()
    val selectedDate = remember { mutableStateOf(today) }
    val quickStart = remember { mutableStateOf(today.plusDays(-6)) }
    val userId = user?.userId
    val did = deviceId
    val date = selectedDate.value
    val start = app.appDateProvider.startOfDay(date)
    val end = app.appDateProvider.endOfDay(date)
    val queryKey = "$userId|$did|$date"
    val cache = mainViewModel.healthScreenCache?.takeIf { it.queryKey == queryKey }

    // One day of readings per metric; an unknown user or device reads as no readings.
    @Composable
    fun <T> dayRecords(name: String, load: (Long, String) -> kotlinx.coroutines.flow.Flow<List<T>>, cached: List<T>?): List<T> {
        val flow = remember(queryKey) { if (userId != null && did != null) load(userId, did) else flowOf(emptyList()) }
        return flow.collectHealthStateWithCache("health_$name|$queryKey", mainViewModel, cached ?: emptyList()).value
    }
    val repo = app.healthRepository
    val bundle = HealthDataBundle(
        heartRates = dayRecords("hr", { u, d -> repo.observeHeartRate(u, d, start, end) }, cache?.healthData?.heartRates),
        bloodOxygens = dayRecords("bo", { u, d -> repo.observeBloodOxygen(u, d, start, end) }, cache?.healthData?.bloodOxygens),
        bloodPressures = dayRecords("bp", { u, d -> repo.observeBloodPressure(u, d, start, end) }, cache?.healthData?.bloodPressures),
        hrvs = dayRecords("hrv", { u, d -> repo.observeHrv(u, d, start, end) }, cache?.healthData?.hrvs),
        bloodSugars = dayRecords("bs", { u, d -> repo.observeBloodSugar(u, d, start, end) }, cache?.healthData?.bloodSugars),
        pressures = dayRecords("pressure", { u, d -> repo.observePressure(u, d, start, end) }, cache?.healthData?.pressures),
        temperatures = dayRecords("temp", { u, d -> repo.observeTemperature(u, d, start, end) }, cache?.healthData?.temperatures),
    )
    // The night that ended on the selected day.
    val sleepSessions = dayRecords("sleep", { u, d -> repo.observeSleep(u, d, date.value, date.value) }, cache?.sleepSessions)
    val stepSummary by produceState(cache?.stepSummary, queryKey) {
        if (userId != null && did != null) {
            app.healthOverviewRepository.observeActivityOverview(userId, did, date)
                .collect(ActivitySummaryCollector<ActivityOverview?>(FlowCollector<StepSummary?> { value = it }))
        }
    }
    val heartRateSummary by produceState(cache?.heartRateSummary, queryKey, bundle.heartRates.size) {
        if (userId != null && did != null) value = loadHeartRateSummary(repo, userId, did, start, end)
    }
    LaunchedEffect(queryKey, bundle, sleepSessions, stepSummary, heartRateSummary) {
        mainViewModel.healthScreenCache = HealthScreenCache(queryKey, bundle, sleepSessions, stepSummary, heartRateSummary)
    }
    val capabilities by remember(did) {
        did?.let { id ->
            app.deviceCapabilityRepository.observeCapabilities(id)
                .onStart { app.deviceCapabilityRepository.getCachedCapabilities(id)?.takeIf { it.isNotEmpty() }?.let { emit(it) } }
        } ?: emptyFlow()
    }.collectAsStateWithLifecycle(emptyMap<CapabilityFunction, CapabilityState>())

    val maxFormat = stringResource(R.string.health_stat_max_format)
    val metrics = healthMetricDisplays(bundle, heartRateSummary?.maxBpm?.let { maxFormat.format(it) }, timeFormatter::formatTime) { celsius ->
        units.formatTemperatureCelsius(celsius.toDouble()).let { it.valueText + it.unitText }
    }.map { display ->
        val function = display.type.capability
        display.copy(pillRes = capabilityPillRes(capabilities.isNotEmpty(), capabilities[function] != CapabilityState.UNSUPPORTED, isConnected))
    }

    Column(Modifier.fillMaxSize().background(colors.bgMain).verticalScroll(rememberScrollState()).padding(horizontal = 22.dp)) {
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.tab_health), color = colors.textPrimary, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))
        QuickDateStrip(quickStart, selectedDate, today)
        Spacer(Modifier.height(16.dp))
        HealthCard(
            iconRes = R.drawable.ic_moon,
            title = stringResource(R.string.sleep_detail_title),
            value = sleepSessions.sumOf { it.totalMinutes }.takeIf { it > 0 }?.let { "${it / 60}h ${it % 60}m" } ?: "--",
            sub = sleepSessions.minOfOrNull { it.startTime }?.let(timeFormatter::formatTime).orEmpty(),
            onClick = { navController.navigate(Routes.SleepDetail.createRoute(date.value)) },
        )
        Spacer(Modifier.height(10.dp))
        HealthCard(
            iconRes = R.drawable.ic_steps,
            title = stringResource(R.string.ai_detail_section_activity),
            value = stepSummary?.totalSteps?.toString() ?: "--",
            sub = stepSummary?.let { units.formatDistanceMeters(it.totalDistanceMeters.toDouble()).let { d -> d.valueText + " " + d.unitText } + " · ${it.totalCaloriesKcal} kcal" }.orEmpty(),
            onClick = { navController.navigate(Routes.StepsDetail.route) },
        )
        metrics.forEach { display ->
            Spacer(Modifier.height(10.dp))
            HealthCard(
                iconRes = display.iconRes,
                title = stringResource(display.titleRes),
                value = display.value + if (display.unit.isNotEmpty()) " ${display.unit}" else "",
                sub = display.sub,
                onClick = { navController.navigate(display.type.detailRoute(date)) },
                pillRes = display.pillRes,
                onPill = { navController.navigate(display.type.measureRoute) },
            )
        }
        Spacer(Modifier.height(96.dp))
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
    if (selected.isBefore(start) || selected.isAfter(start.plusDays(6))) {
        quickSelectStartDateKey.value = selectedDateKey.value.plusDays(-6)
    }
}

@Composable
private fun HealthCard(
    iconRes: Int,
    title: String,
    value: String,
    sub: String,
    onClick: () -> Unit,
    pillRes: Int? = null,
    onPill: () -> Unit = {},
) {
    val colors = LocalRingColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, colors.dividerThin, RingRadius.lg)
            .background(colors.surface2)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(painterResource(iconRes), null, Modifier.size(32.dp), colorFilter = ColorFilter.tint(colors.accent))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = colors.textSecondary, style = MaterialTheme.typography.labelMedium)
            Text(value, color = colors.textPrimary, style = MaterialTheme.typography.titleLarge)
            if (sub.isNotEmpty()) Text(sub, color = colors.textTertiary, style = MaterialTheme.typography.labelSmall)
        }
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
}

/** Latest reading of the day per metric card; the pill is filled in by the caller. */
private fun healthMetricDisplays(
    bundle: HealthDataBundle,
    maxBpmText: String?,
    time: (Long) -> String,
    temperature: (Float) -> String,
): List<HealthMetricDisplay> {
    fun <T> latest(list: List<T>, timeOf: (T) -> Long) = list.maxByOrNull(timeOf)
    val hr = latest(bundle.heartRates) { it.timestamp }
    val bo = latest(bundle.bloodOxygens) { it.timestamp }
    val hrv = latest(bundle.hrvs) { it.timestamp }
    val bp = latest(bundle.bloodPressures) { it.timestamp }
    val pressure = latest(bundle.pressures) { it.timestamp }
    val sugar = latest(bundle.bloodSugars) { it.timestamp }
    val temp = latest(bundle.temperatures) { it.timestamp }
    val pill = R.string.health_action_checking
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
        HealthMetricDisplay(HealthMetricType.ECG, R.string.ecg_measure_title, R.drawable.ic_heart_measure, "--", sub = "", pillRes = pill),
        HealthMetricDisplay(HealthMetricType.BLOOD_LIPID, R.string.health_metric_blood_lipid, R.drawable.ic_blood_lipid, "--", sub = "", pillRes = pill),
        HealthMetricDisplay(HealthMetricType.URIC_ACID, R.string.health_metric_uric_acid, R.drawable.ic_uric_acid, "--", sub = "", pillRes = pill),
    )
}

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
