/*
 * Builds the state for a per-day AI health analysis detail screen, driven by a selected report
 * date key held in a MutableStateFlow. That key and the user settings feed a chain of
 * flatMapLatest flows: current user, then latest device, then repository and DAO flows for sleep,
 * activity, heart rate, blood oxygen, temperature, stored analyses and capabilities. Each combined
 * emission goes through buildUiState, which picks the newest matching analysis row per metric and
 * turns daily summaries into pipe-separated tokens such as "BPM|72", or "--" when there is no
 * data. Sleep data and the sleep analysis are read for a sleep date resolved from the report date,
 * while the other metrics use the report date itself.
 */
package com.oblafen.ring.ui.health

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.common.AppTimeFormatter
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.health.analysis.AiAnalysisTextResolver
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.dao.DailyAnalysisDao
import com.oblafen.ring.data.local.entity.resolvedDeviceId
import com.oblafen.ring.data.user.UserSettingsProvider
import com.oblafen.ring.domain.date.AppDateProvider
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.domain.date.SleepDateResolver
import com.oblafen.ring.domain.repository.AiAnalysisRepository
import com.oblafen.ring.domain.repository.DeviceCapabilityRepository
import com.oblafen.ring.domain.repository.DeviceRepository
import com.oblafen.ring.domain.repository.HealthRepository
import com.oblafen.ring.domain.repository.SportRepository
import com.oblafen.ring.domain.user.UserRepository
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import com.oblafen.ring.data.ble.model.CapabilityFunction
import com.oblafen.ring.data.ble.model.CapabilityState
import com.oblafen.ring.data.health.analysis.LocalizedAnalysisText
import com.oblafen.ring.data.local.entity.ActivityDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodOxygenDailySummaryEntity
import com.oblafen.ring.data.local.entity.DailyAnalysisEntity
import com.oblafen.ring.data.local.entity.HeartRateDailySummaryEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity
import com.oblafen.ring.data.local.entity.TemperatureDailySummaryEntity
import com.oblafen.ring.domain.model.health.SleepScoreCalculator
import java.text.DateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date
import org.json.JSONObject

/**
 * Holds the selected date and exposes it as two StateFlows. The Factory wires every dependency
 * from RingApp. The date moves only through showPreviousDate and showNextDate after construction.
 */
class AiAnalysisDetailViewModel(
    private val userRepository: UserRepository,
    private val deviceRepository: DeviceRepository,
    private val healthRepository: HealthRepository,
    private val sportRepository: SportRepository,
    private val deviceCapabilityRepository: DeviceCapabilityRepository,
    private val dailyAnalysisDao: DailyAnalysisDao,
    private val aiAnalysisRepository: AiAnalysisRepository,
    private val aiAnalysisTextResolver: AiAnalysisTextResolver,
    private val appDateProvider: AppDateProvider,
    private val userSettingsProvider: UserSettingsProvider,
    initialDateKey: String? = null
) : ViewModel() {

    // A valid initial key is capped at today; anything else falls back to yesterday.
    private val dateKey = MutableStateFlow(
        initialDateKey
            ?.takeIf { isDbDateKey(it) }
            ?.coerceAtMost(appDateProvider.today().value)
            ?: appDateProvider.yesterday().value
    )

    /**
     * canGoNext compares keys as strings, which orders them by date only because they are
     * zero-padded year-month-day keys. Eager sharing computes the state at once, and the initial
     * value applies the same rule using today() until currentDateKey emits.
     */
    val dateNavigationState: StateFlow<AiAnalysisDateNavigationUiState> = combine(
        dateKey,
        appDateProvider.currentDateKey
    ) { selected, current ->
        AiAnalysisDateNavigationUiState(
            selectedDateKey = selected,
            canGoNext = selected < current.value
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        AiAnalysisDateNavigationUiState(dateKey.value, dateKey.value < appDateProvider.today().value)
    )

    /**
     * The date and settings are folded into one DetailDisplaySettings, so flatMapLatest cancels
     * and rebuilds the whole inner chain whenever either changes. A timeFormat of 0 selects
     * 24-hour time. WhileSubscribed(5_000) keeps upstream collection alive for five seconds after
     * the last subscriber leaves.
     */
    val uiState: StateFlow<AiAnalysisDetailUiState> = combine(
        dateKey,
        userSettingsProvider.settings
    ) { selectedDate, settings ->
        DetailDisplaySettings(
            dayKey = selectedDate,
            languageTag = settings.languageTag,
            appTimeFormatter = AppTimeFormatter(
                zoneId = userSettingsProvider.currentZoneId(),
                use24Hour = settings.timeFormat == 0,
                locale = Locale.getDefault()
            )
        )
    }.flatMapLatest { settings ->
        val selectedDate = settings.dayKey
        val formatter = settings.appTimeFormatter
        // If the key fails to parse, formatDisplayDateForKey shows the current date instead.
        val displayDate = formatDisplayDateForKey(selectedDate)
        // End bound of the daily summary queries: the day after selectedDate, or selectedDate
        // itself if it cannot be parsed.
        val nextDate = nextDbDate(selectedDate)
        // Sleep queries and the sleep analysis lookup use this resolved date rather than the
        // report date.
        val sleepDate = SleepDateResolver.sleepDateForReportDate(DateKey(selectedDate)).value
        AppLogger.d(
            "AiAnalysisDetail",
            "AI detail date selected: initialDate=${initialDateKey.orEmpty()}, reportDate=$selectedDate, sleepDate=$sleepDate"
        )
        // Switching users cancels the previous user's device and data flows.
        userRepository.currentUser.flatMapLatest { user ->
            if (user == null) {
                // With no user, the screen gets a state carrying only the display date.
                flowOf(AiAnalysisDetailUiState(displayDate = displayDate))
            } else {
                deviceRepository.observeLatestDevice(user.userId).flatMapLatest { device ->
                    val deviceId = device?.resolvedDeviceId
                    // A missing device or a blank resolved id yields the same date-only state as
                    // having no user.
                    if (deviceId.isNullOrBlank()) {
                        flowOf(AiAnalysisDetailUiState(displayDate = displayDate))
                    } else {
                        // Both range bounds are the sleep date, so only that single night is
                        // observed.
                        val sleepFlow = healthRepository.observeSleep(user.userId, deviceId, sleepDate, sleepDate)
                        val stageFlow = healthRepository.observeSleepStagesByDate(user.userId, deviceId, sleepDate, sleepDate)
                        // Kotlin's typed combine overloads accept at most five flows, so these
                        // five are packed into PrimaryHealthData to leave room in the outer
                        // combine.
                        val dailyHealthFlow = combine(
                            sleepFlow,
                            stageFlow,
                            sportRepository.observeActivityDaily(user.userId, deviceId, selectedDate, nextDate),
                            healthRepository.observeHeartRateDailySummary(user.userId, deviceId, selectedDate, nextDate),
                            healthRepository.observeBloodOxygenDailySummary(user.userId, deviceId, selectedDate, nextDate)
                        ) { sleep, stages, activity, heartRate, bloodOxygen ->
                            PrimaryHealthData(sleep, stages, activity, heartRate, bloodOxygen)
                        }
                        // combine emits only after every source has emitted once. Emitting a
                        // non-empty cached capability map first lets the state appear before the
                        // live capability flow reports. An empty cache is skipped.
                        val capabilityFlow = deviceCapabilityRepository.observeCapabilities(deviceId)
                            .onStart {
                                deviceCapabilityRepository.getCachedCapabilities(deviceId)
                                    ?.takeIf { capabilities -> capabilities.isNotEmpty() }
                                    ?.let { emit(it) }
                            }
                        // Analyses are observed twice: once for the report date (summary and
                        // metric rows) and once for the sleep date (sleep row).
                        combine(
                            dailyHealthFlow,
                            healthRepository.observeTemperatureDailySummary(user.userId, deviceId, selectedDate, nextDate),
                            dailyAnalysisDao.observeAnalysisByDate(user.userId.toString(), selectedDate),
                            dailyAnalysisDao.observeAnalysisByDate(user.userId.toString(), sleepDate),
                            capabilityFlow
                        ) { daily, temperature, dailyAnalysis, sleepAnalysis, caps ->
                            buildUiState(
                                displayDate = displayDate,
                                dayKey = selectedDate,
                                deviceId = deviceId,
                                primary = daily,
                                analyses = dailyAnalysis,
                                sleepAnalyses = sleepAnalysis,
                                temperatureSummaries = temperature,
                                capabilities = caps,
                                aiAnalysisRepository = aiAnalysisRepository,
                                aiAnalysisTextResolver = aiAnalysisTextResolver,
                                languageTag = settings.languageTag,
                                appTimeFormatter = formatter
                            )
                        }
                    }
                }
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AiAnalysisDetailUiState())

    /**
     * Has no lower bound, so the user can step back indefinitely.
     */
    fun showPreviousDate() {
        dateKey.value = DateKey(dateKey.value).plusDays(-1).value
    }

    /**
     * Steps forward only while the result is not after today. As in dateNavigationState, the
     * comparison is on the string keys.
     */
    fun showNextDate() {
        val next = DateKey(dateKey.value).plusDays(1).value
        if (next <= appDateProvider.today().value) {
            dateKey.value = next
        }
    }

    /**
     * Builds the ViewModel from the application-wide RingApp instance, optionally starting at
     * initialDateKey.
     */
    class Factory(
        private val initialDateKey: String? = null
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Throws IllegalStateException when RingApp.instance is null.
            val app = RingApp.instance ?: error("RingApp instance is null")
            return AiAnalysisDetailViewModel(
                userRepository = app.userRepository,
                deviceRepository = app.deviceRepository,
                healthRepository = app.healthRepository,
                sportRepository = app.sportRepository,
                deviceCapabilityRepository = app.deviceCapabilityRepository,
                dailyAnalysisDao = AppDatabase.getInstance(app).dailyAnalysisDao(),
                aiAnalysisRepository = app.aiAnalysisRepository,
                aiAnalysisTextResolver = app.aiAnalysisTextResolver,
                appDateProvider = app.appDateProvider,
                userSettingsProvider = app.userSettingsProvider,
                initialDateKey = initialDateKey
            ) as T
        }
    }

}

/**
 * Sentinel that every summary and suggestion fallback in this file uses when no analysis text
 * exists.
 */
private const val NoAnalysisResultText = "__no_analysis__"

/**
 * Returns null for a null analysis. Otherwise the resolver produces language-specific text from
 * the stored result JSON.
 */
private fun localized(
    resolver: AiAnalysisTextResolver,
    languageTag: String,
    analysis: DailyAnalysisEntity?
): LocalizedAnalysisText? = analysis?.let { resolver.resolve(it.resultJson, languageTag) }

/**
 * Produces a ready state from one combined emission. The summary and metric rows are chosen with
 * the repository's selectors, while sleep uses the local selectMetricAnalysis over the sleep-date
 * rows. Each metric takes the first summary whose dateKey equals dayKey, because the queried range
 * also covers the following day.
 */
internal fun buildUiState(
    displayDate: String,
    dayKey: String,
    deviceId: String,
    analyses: List<DailyAnalysisEntity>,
    sleepAnalyses: List<DailyAnalysisEntity>,
    primary: PrimaryHealthData,
    temperatureSummaries: List<TemperatureDailySummaryEntity>,
    capabilities: Map<CapabilityFunction, CapabilityState>,
    aiAnalysisRepository: AiAnalysisRepository,
    aiAnalysisTextResolver: AiAnalysisTextResolver,
    languageTag: String,
    appTimeFormatter: AppTimeFormatter
): AiAnalysisDetailUiState {
    // Every metric selector below accepts several metricType spellings for the same metric, such
    // as "heart_rate" and "heartRate".
    val f1 = aiAnalysisRepository.selectHealthSummaryAnalysis(analyses, deviceId)
    val f2 = aiAnalysisRepository.selectMetricAnalysis(analyses, deviceId, "activity", "sport", "steps")
    val f3 = aiAnalysisRepository.selectMetricAnalysis(analyses, deviceId, "heart_rate", "heartRate")
    val f4 = aiAnalysisRepository.selectMetricAnalysis(analyses, deviceId, "blood_oxygen", "bloodOxygen", "spo2")
    val f5 = aiAnalysisRepository.selectMetricAnalysis(analyses, deviceId, "temperature", "temp")

    return AiAnalysisDetailUiState(
        isReady = true,
        reportDateKey = dayKey,
        displayDate = displayDate,
        healthSummary = f1?.let { buildHealthSummaryFromAnalysis(
            it, localized(aiAnalysisTextResolver, languageTag, it)
        ) } ?: HealthSummaryUiState(),
        moduleSupport = buildModuleSupport(capabilities),
        sleep = buildSleepState(
            sleepAnalyses, deviceId, primary.sleepSessions, primary.sleepStages,
            aiAnalysisTextResolver, languageTag, appTimeFormatter
        ),
        activity = buildActivityState(
            f2, localized(aiAnalysisTextResolver, languageTag, f2),
            primary.activitySummaries.firstOrNull { it.dateKey == dayKey }
        ),
        heartRate = buildHeartRateState(
            f3, localized(aiAnalysisTextResolver, languageTag, f3),
            primary.heartRateSummaries.firstOrNull { it.dateKey == dayKey }
        ),
        bloodOxygen = buildBloodOxygenState(
            f4, localized(aiAnalysisTextResolver, languageTag, f4),
            primary.oxygenSummaries.firstOrNull { it.dateKey == dayKey }
        ),
        temperature = buildTemperatureState(
            f5, localized(aiAnalysisTextResolver, languageTag, f5),
            temperatureSummaries.firstOrNull { it.dateKey == dayKey }
        )
    )
}

/**
 * A module is treated as supported unless its capability is explicitly UNSUPPORTED. So an empty
 * map reports every module as supported, with capabilityLoaded set to false.
 */
private fun buildModuleSupport(
    capabilities: Map<CapabilityFunction, CapabilityState>
): HealthModuleSupportUiState {
    val known = capabilities.isNotEmpty()
    fun supported(f: CapabilityFunction) = capabilities[f] != CapabilityState.UNSUPPORTED
    return HealthModuleSupportUiState(
        capabilityLoaded = known,
        sleep = supported(CapabilityFunction.SLEEP),
        activity = supported(CapabilityFunction.STEPS),
        heartRate = supported(CapabilityFunction.HEART_RATE),
        bloodOxygen = supported(CapabilityFunction.BLOOD_OXYGEN),
        temperature = supported(CapabilityFunction.TEMPERATURE)
    )
}

/**
 * Uses the score calculator for score and fallback duration. The earliest session start gives the
 * start time, and the resolved sleep analysis gives the text.
 */
private fun buildSleepState(
    analyses: List<DailyAnalysisEntity>,
    deviceId: String,
    sessions: List<SleepSessionEntity>,
    stages: List<SleepStageEntity>,
    aiAnalysisTextResolver: AiAnalysisTextResolver,
    languageTag: String,
    appTimeFormatter: AppTimeFormatter
): SleepAnalysisUiState {
    val score = SleepScoreCalculator.calculate(sessions, stages)
    // Uses the summed session minutes when positive, for example 420 + 30 = 450. If the sum is
    // zero, it uses the calculator's actualSleepMinutes, or 0 when there is no score.
    val totalMinutes = sessions.sumOf { it.totalMinutes }
        .takeIf { it > 0 } ?: score?.actualSleepMinutes ?: 0
    // Formats the earliest session start in the user's zone and 12/24-hour setting. With no
    // sessions it shows "--".
    val startedAt = sessions.minOfOrNull { it.startTime }
        ?.let { appTimeFormatter.formatTime(it) }
        ?: "--"
    val hasSessions = sessions.isNotEmpty()
    val available = hasSessions
    val value = score?.score
    // Only the exact type "sleep" (case-insensitive) is accepted here. The row comes from the
    // newest match for this device or the shared rows.
    val analysis = selectMetricAnalysis(analyses, deviceId, "sleep")
    val analysisText = analysis?.let { aiAnalysisTextResolver.resolve(it.resultJson, languageTag) }?.combinedText()
    // Logs only when sleep was recorded but no analysis text was found. Device ids are masked and
    // each candidate row's type and date are listed.
    if (hasSessions && analysisText == null) {
        AppLogger.d(
            "AiAnalysisDetail",
            "sleep analysis missing: device=${AppLogger.maskMac(deviceId)}, analysisCount=${analyses.size}, candidates=${
                analyses.joinToString {
                    "${it.metricType}/${it.analysisDate}/${AppLogger.maskMac(it.deviceId ?: "")}"
                }
            }"
        )
    }

    // Progress is the score clamped to 0..100 and divided by 100, so 87 gives 0.87 and a missing
    // score gives 0.
    return SleepAnalysisUiState(
        score = value,
        progress = (value ?: 0).coerceIn(0, 100) / 100f,
        durationText = formatSleepDuration(totalMinutes),
        startText = startedAt,
        hasData = available,
        suggestionText = analysisText ?: NoAnalysisResultText
    )
}

/**
 * Data counts as present when any of steps, distance or calories is positive. Each shown value is
 * also gated on its own positive value by its formatter.
 */
private fun buildActivityState(
    analysis: DailyAnalysisEntity?,
    analysisText: LocalizedAnalysisText?,
    summary: ActivityDailySummaryEntity?
): ActivityAnalysisUiState {
    val data = summary?.let { it.totalSteps > 0 || it.totalDistance > 0 || it.totalCalories > 0 } ?: false
    // The score is clamped to 0..100 before deriving progress, so a stored 120 shows as 100 and
    // 1.0.
    val score = analysis?.score?.coerceIn(0, 100)
    val result = analysis?.let { parseAnalysisResult(it.resultJson) }
    // Suggestion text prefers the localized resolver output, then the summary/suggestion parsed
    // from the raw JSON, then the sentinel.
    return ActivityAnalysisUiState(
        score = score,
        progress = (score ?: 0) / 100f,
        distanceText = if (summary == null || !data) "--" else formatDistance(summary.totalDistance),
        stepsText = if (summary == null || !data) "--" else formatSteps(summary.totalSteps),
        caloriesText = if (summary == null || !data) "--" else formatCalories(summary.totalCalories),
        hasData = data,
        suggestionText = analysisText?.combinedText() ?: result?.combinedText() ?: NoAnalysisResultText
    )
}

private fun buildHeartRateState(
    analysis: DailyAnalysisEntity?,
    analysisText: LocalizedAnalysisText?,
    summary: HeartRateDailySummaryEntity?
): HeartRateAnalysisUiState {
    // Data requires a positive sample count. Each bpm value is shown only when it is also
    // positive; otherwise "--".
    val data = summary?.let { it.count > 0 } ?: false
    val result = analysis?.let { parseAnalysisResult(it.resultJson) }
    return HeartRateAnalysisUiState(
        score = analysis?.score?.coerceIn(0, 100),
        progress = (analysis?.score?.coerceIn(0, 100) ?: 0) / 100f,
        averageBpm = summary?.avgBpm?.takeIf { data && it > 0 },
        averageText = summary?.avgBpm?.takeIf { data && it > 0 }?.let { formatBpm(it) } ?: "--",
        maxText = summary?.maxBpm?.takeIf { data && it > 0 }?.let { formatBpm(it) } ?: "--",
        minText = summary?.minBpm?.takeIf { data && it > 0 }?.let { formatBpm(it) } ?: "--",
        hasData = data,
        suggestionText = analysisText?.combinedText() ?: result?.combinedText() ?: NoAnalysisResultText
    )
}

private fun buildBloodOxygenState(
    analysis: DailyAnalysisEntity?,
    analysisText: LocalizedAnalysisText?,
    summary: BloodOxygenDailySummaryEntity?
): BloodOxygenAnalysisUiState {
    // Same gating as heart rate: a positive count plus a positive per-field value, formatted as a
    // percent token.
    val data = summary?.let { it.count > 0 } ?: false
    val result = analysis?.let { parseAnalysisResult(it.resultJson) }
    return BloodOxygenAnalysisUiState(
        score = analysis?.score?.coerceIn(0, 100),
        progress = (analysis?.score?.coerceIn(0, 100) ?: 0) / 100f,
        averageText = summary?.avgSpo2?.takeIf { data && it > 0 }?.let { formatPercent(it) } ?: "--",
        maxText = summary?.maxSpo2?.takeIf { data && it > 0 }?.let { formatPercent(it) } ?: "--",
        minText = summary?.minSpo2?.takeIf { data && it > 0 }?.let { formatPercent(it) } ?: "--",
        hasData = data,
        suggestionText = analysisText?.combinedText() ?: result?.combinedText() ?: NoAnalysisResultText
    )
}

private fun buildTemperatureState(
    analysis: DailyAnalysisEntity?,
    analysisText: LocalizedAnalysisText?,
    summary: TemperatureDailySummaryEntity?
): TemperatureAnalysisUiState {
    // Temperatures are gated on being above 0f, so a zero average from an empty aggregate shows
    // "--".
    val data = summary?.let { it.count > 0 } ?: false
    val avg = summary?.avgTemperature?.takeIf { data && it > 0f }
    val result = analysis?.let { parseAnalysisResult(it.resultJson) }
    return TemperatureAnalysisUiState(
        score = analysis?.score?.coerceIn(0, 100),
        progress = (analysis?.score?.coerceIn(0, 100) ?: 0) / 100f,
        averageText = avg?.let { formatTemperature(it) } ?: "--",
        maxText = summary?.maxTemperature?.takeIf { data && it > 0f }?.let { formatTemperature(it) } ?: "--",
        minText = summary?.minTemperature?.takeIf { data && it > 0f }?.let { formatTemperature(it) } ?: "--",
        hasData = data,
        suggestionText = analysisText?.combinedText() ?: result?.combinedText() ?: NoAnalysisResultText
    )
}

/**
 * Selects with the local case-insensitive selector and builds without localized text, so the texts
 * come from the parsed JSON or the sentinel.
 */
fun buildHealthSummary(
    analyses: List<DailyAnalysisEntity>,
    deviceId: String
): HealthSummaryUiState {
    val analysis = selectHealthSummaryAnalysis(analyses, deviceId)
        ?: return HealthSummaryUiState()

    return buildHealthSummaryFromAnalysis(analysis)
}

/**
 * Same as the two-argument version, but the row is chosen by the repository's selector.
 */
fun buildHealthSummary(
    analyses: List<DailyAnalysisEntity>,
    deviceId: String,
    aiAnalysisRepository: AiAnalysisRepository
): HealthSummaryUiState = aiAnalysisRepository.selectHealthSummaryAnalysis(analyses, deviceId)
    ?.let { buildHealthSummaryFromAnalysis(it) }
    ?: HealthSummaryUiState()

/**
 * The score is clamped to 0..100, and hearts are score / 20: 73 gives 3 and 100 gives 5. Summary
 * and suggestion fall back independently, from localized text to parsed JSON to the sentinel.
 */
private fun buildHealthSummaryFromAnalysis(
    analysis: DailyAnalysisEntity,
    localizedText: LocalizedAnalysisText? = null
): HealthSummaryUiState {
    val score = analysis.score.coerceIn(0, 100)
    val details = parseAnalysisResult(analysis.resultJson)
    return HealthSummaryUiState(
        score = score,
        progress = score / 100f,
        filledHearts = (score / 20).coerceIn(0, 5),
        statusText = healthStatusText(analysis.status),
        summaryText = localizedText?.summary ?: details.summary ?: NoAnalysisResultText,
        suggestionText = localizedText?.suggestion ?: details.suggestion ?: NoAnalysisResultText
    )
}

/**
 * Picks the newest health_summary row, using updatedAt, else createdAt, else 0.
 */
private fun selectHealthSummaryAnalysis(
    analyses: List<DailyAnalysisEntity>,
    deviceId: String
): DailyAnalysisEntity? = analyses.forDevice(deviceId)
    .filter { it.metricType.equals("health_summary", ignoreCase = true) }
    .maxByOrNull { it.updatedAt ?: it.createdAt ?: 0L }

/**
 * Type names are lowercased with Locale.ROOT so the match does not depend on the device language's
 * case rules.
 */
private fun selectMetricAnalysis(
    analyses: List<DailyAnalysisEntity>,
    deviceId: String,
    vararg metricTypes: String
): DailyAnalysisEntity? {
    val allowed = metricTypes.map { it.lowercase(Locale.ROOT) }.toSet()
    return analyses.forDevice(deviceId)
        .filter { it.metricType.lowercase(Locale.ROOT) in allowed }
        .maxByOrNull { it.updatedAt ?: it.createdAt ?: 0L }
}

// Entries without a device id are shared; falls back to the full list when nothing matches.
private fun List<DailyAnalysisEntity>.forDevice(deviceId: String): List<DailyAnalysisEntity> {
    // Keeps rows for this device plus rows with no device id.
    val filtered = filter { analysis ->
        analysis.deviceId == null || analysis.deviceId == deviceId
    }
    // If none match, every row is returned, including other devices' analyses.
    return filtered.ifEmpty { this }
}

/**
 * Any parse failure, including malformed JSON, yields both fields null instead of throwing.
 */
private fun parseAnalysisResult(resultJson: String): ParsedAnalysisResult {
    return try {
        val json = JSONObject(resultJson)
        ParsedAnalysisResult(
            summary = json.firstText("summary"),
            suggestion = json.firstText("suggestion")
        )
    } catch (_: Throwable) {
        ParsedAnalysisResult(summary = null, suggestion = null)
    }
}

/**
 * distinct drops the suggestion when it equals the summary. Summary "A" and suggestion "B" give
 * "A\nB", and two nulls give null.
 */
private fun ParsedAnalysisResult.combinedText(): String? {
    return listOfNotNull(summary, suggestion)
        .distinct()
        .joinToString("\n")
        .ifBlank { null }
}

/**
 * An array value yields its first non-empty trimmed element, and returns null without checking for
 * a string form if none exist. Otherwise the plain value is used; a missing key gives "" and so
 * null.
 */
private fun JSONObject.firstText(key: String): String? {
    optJSONArray(key)?.let { array ->
        for (index in 0 until array.length()) {
            val value = array.optString(index).trim()
            if (value.isNotEmpty()) return value
        }
        return null
    }
    return optString(key).trim().takeIf { it.isNotEmpty() }
}

/**
 * Maps status to an exact lowercase value; any unknown status becomes an empty string.
 */
private fun healthStatusText(status: String): String {
    return when (status.lowercase(Locale.ROOT)) {
        "excellent" -> "excellent"
        "good" -> "good"
        "warning" -> "warning"
        "attention" -> "attention"
        else -> ""
    }
}

/**
 * Returns "SLEEP_DUR_HM|7|30" for 450 minutes, "SLEEP_DUR_H|7" for 420 and "SLEEP_DUR_M|45" for
 * 45.
 */
private fun formatSleepDuration(minutes: Int): String {
    if (minutes <= 0) return "--"
    val hours = minutes / 60
    val mins = minutes % 60
    return if (hours > 0 && mins > 0) "SLEEP_DUR_HM|$hours|$mins"
    else if (hours > 0) "SLEEP_DUR_H|$hours"
    else "SLEEP_DUR_M|$mins"
}

private fun formatDistance(meters: Int): String {
    if (meters <= 0) return "--"
    return "DIST_METERS|$meters"
}

private fun formatSteps(steps: Int): String {
    if (steps <= 0) return "--"
    // Adds grouping separators for the default locale, so 12345 becomes "STEPS|12,345" in an
    // English locale.
    val s = String.format(Locale.getDefault(), "%,d", steps)
    return "STEPS|$s"
}

private fun formatCalories(kcal: Int): String {
    if (kcal <= 0) return "--"
    return "CALORIES|$kcal"
}

private fun formatBpm(bpm: Int): String = "BPM|$bpm"

private fun formatPercent(value: Int): String = "PERCENT|$value"

/**
 * Uses Float's default string form, so 36.5f becomes "TEMP|36.5".
 */
private fun formatTemperature(value: Float): String = "TEMP|$value"

internal fun nextDbDate(dateKey: String): String =
    runCatching { LocalDate.parse(dateKey).plusDays(1).toString() }.getOrDefault(dateKey)

/**
 * The regex requires the four-digit-year pattern. Parsing then rejects impossible dates such as a
 * thirteenth month, which the regex alone would accept.
 */
internal fun isDbDateKey(dateKey: String): Boolean =
    dateKey.matches(Regex("""\d{4}-\d{2}-\d{2}""")) &&
        runCatching { LocalDate.parse(dateKey) }.isSuccess

/**
 * On a parse failure it shows the current date. The fallback argument is computed on every call,
 * even when parsing succeeds.
 */
internal fun formatDisplayDateForKey(dateKey: String): String =
    runCatching {
        LocalDate.parse(dateKey)
            .format(
                DateTimeFormatter
                    .ofLocalizedDate(FormatStyle.MEDIUM)
                    .withLocale(Locale.getDefault())
            )
    }.getOrDefault(formatDisplayDate(System.currentTimeMillis()))

/**
 * Uses the legacy DateFormat in the default time zone with the default locale's medium style.
 */
private fun formatDisplayDate(timestamp: Long): String =
    DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
        .format(Date(timestamp))
