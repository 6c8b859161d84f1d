/*
 * Holds the home-screen state and the pull-to-refresh flow, plus top-level helpers that turn
 * stored daily analyses into the home AI health card. Every public StateFlow starts lazily in
 * viewModelScope and is derived from the current user, its saved device, the date key, foreground
 * state or the raw connect state. syncData guards against repeat, busy and unready states,
 * reconnects when needed and starts a background sync. It then keeps isRefreshing true until the
 * priority data types finish or a fixed wait runs out. The helpers pick one health_summary row and
 * parse its result JSON, giving fixed defaults whenever the data is missing or malformed.
 */
package com.oblafen.ring.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.BleConnectionStatus
import com.oblafen.ring.data.ble.contract.MeasurementState
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.ble.model.SyncDataType
import com.oblafen.ring.data.health.analysis.AiAnalysisTextResolver
import com.oblafen.ring.data.health.analysis.LocalizedAnalysisText
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.DailyAnalysisEntity
import com.oblafen.ring.data.local.entity.DeviceBindingUiState
import com.oblafen.ring.data.local.entity.DeviceEntity
import com.oblafen.ring.data.local.entity.resolvedDeviceId
import com.oblafen.ring.data.user.UserSettingsProvider
import com.oblafen.ring.domain.date.AppDateProvider
import com.oblafen.ring.domain.repository.AiAnalysisRepository
import com.oblafen.ring.domain.repository.DeviceRepository
import com.oblafen.ring.domain.repository.HealthOverviewRepository
import com.oblafen.ring.domain.repository.HealthRepository
import com.oblafen.ring.domain.repository.SleepSummary
import com.oblafen.ring.domain.repository.SportRepository
import com.oblafen.ring.domain.repository.StepSummary
import com.oblafen.ring.domain.user.UserAccount
import com.oblafen.ring.domain.user.UserRepository
import com.oblafen.ring.ui.common.HealthMetric
import com.oblafen.ring.ui.health.HealthScreenCache
import com.oblafen.ring.ui.sport.SportScreenCache
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

import org.json.JSONObject

/**
 * MainViewModel - 主 ViewModel
 *
 * 职责：
 * - 持有 Repository 引用，提供 UI 状态
 * - 管理用户登录状态和当前设备
 * - 提供今日数据概览（步数、睡眠）
 * - 提供健康数据 Tab 所需数据
 */
class MainViewModel(
    private val userRepository: UserRepository,
    internal val deviceRepository: DeviceRepository,
    private val healthRepository: HealthRepository,
    private val sportRepository: SportRepository,
    internal val healthOverviewRepository: HealthOverviewRepository,
    internal val aiAnalysisRepository: AiAnalysisRepository,
    internal val aiAnalysisTextResolver: AiAnalysisTextResolver,
    private val userSettingsProvider: UserSettingsProvider,
    internal val appDateProvider: AppDateProvider,
    internal val db: AppDatabase,
    private val connectStateFlow: Flow<Int>,
    private val appForegroundFlow: StateFlow<Boolean>
) : ViewModel() {

    /**
     * Plain nullable holders with no synchronization; the view model only stores them, and other
     * code reads and replaces them directly.
     */
    var healthScreenCache: HealthScreenCache? = null
    var sportScreenCache: SportScreenCache? = null
    /**
     * Insertion-ordered map used as a bounded first-in, first-out cache. Putting a key that
     * already exists updates its value but keeps its original position in the eviction order.
     */
    private val healthDetailCache = LinkedHashMap<String, Any>()

    /**
     * T is erased, so as? T does not check the stored type. Only a missing key returns null, and a
     * value of another type fails where the caller uses it.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getHealthDetailCache(key: String): T? = healthDetailCache[key] as? T

    /**
     * Stores the value, then evicts from the oldest end until at most 48 entries remain. For
     * example, putting a 49th new key removes the first key ever inserted.
     */
    fun putHealthDetailCache(key: String, value: Any) {
        healthDetailCache[key] = value
        // A loop rather than one removal, so the bound holds however the size got above 48.
        while (healthDetailCache.size > 48) {
            val firstKey = healthDetailCache.keys.first()
            healthDetailCache.remove(firstKey)
        }
    }

    // ==================== 用户和连接状态 ====================

    val user: StateFlow<UserAccount?> = userRepository.currentUser
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    /** 原始连接状态值，初始为 -1。 */
    val connectState: StateFlow<Int> = connectStateFlow
        .stateIn(viewModelScope, SharingStarted.Lazily, -1)

    /** 当前登录用户的已保存设备。 */
    val currentDevice: StateFlow<DeviceEntity?> = user
        .transformLatest { emitCurrentDevice(this, it) }
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    /**
     * 当前设备绑定 UI 状态 StateFlow。
     */
    val currentDeviceBindingState: StateFlow<DeviceBindingUiState> = DeviceBindingStateFlow(currentDevice)
        .onEach(DeviceBindingStateLogger()::invoke)
        .stateIn(viewModelScope, SharingStarted.Lazily, DeviceBindingUiState.NoDevice)

    /** 当前设备的设备 ID。 */
    val deviceId: StateFlow<String?> = DeviceIdFlow(currentDevice)
        .onEach { id -> if (id != null) DeviceIdLogger()(id) }
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    // ==================== 今日数据概览 ====================

    /** 今日步数汇总 */
    val todayStepSummary: StateFlow<StepSummary?> = combine(user, deviceId, TodayStepSummaryPair()::invoke)
        .combine(appDateProvider.currentDateKey, TodayStepSummaryDatePair()::invoke)
        .transformLatest { emitTodayStepSummary(this, it) }
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    /** 今日睡眠汇总 */
    val todaySleepSummary: StateFlow<SleepSummary?> = combine(user, deviceId, TodaySleepSummaryPair()::invoke)
        .combine(appDateProvider.currentDateKey, TodaySleepSummaryDatePair()::invoke)
        .transformLatest { emitHomeSleepSummary(this, it) }
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    /** 今日睡眠评分 */
    val todaySleepScore: StateFlow<Int?> = combine(user, deviceId, ::todaySleepScoreInput)
        .combine(appDateProvider.currentDateKey, ::todaySleepScoreKeyed)
        .transformLatest { emitTodaySleepScore(this, it) }
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    /** 首页 AI 健康分析状态。 */
    val homeAiHealthAnalysis: StateFlow<HomeAiHealthAnalysisUiState> = combine(
        user,
        deviceId,
        appForegroundFlow,
        appDateProvider.currentDateKey,
        userSettingsProvider.settings,
        HomeAiInputFactory()::invoke
    )
        // Today's analysis is read only while the app is in the foreground. A change back to
        // foreground re-runs the block through transformLatest.
        .transformLatest { HomeAiHealthAnalysisFlow(this@MainViewModel)(this, it) }
        .stateIn(viewModelScope, SharingStarted.Lazily, HomeAiHealthAnalysisUiState())

    /** 当前选中设备最近一次成功保存同步数据的时间。 */
    val homeLastSyncAt: StateFlow<Long?> = currentDevice
        .transformLatest { HomeLastSyncFlow(this@MainViewModel)(this, it) }
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    /** BLE 连接状态 */
    val isConnected: StateFlow<Boolean> = BleConnectedFlow(connectState, BleConnectionStatus)
        .stateIn(viewModelScope, SharingStarted.Lazily, false)

    // ==================== 同步状态 ====================

    private val _isRefreshing = MutableStateFlow(false)

    /** 是否正在执行首页下拉刷新。 */
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()
    /**
     * Internal and mutable so code outside this class can switch the brief synced display. It is
     * one of the three inputs that homeDeviceStatus combines.
     */
    internal val _homeDataSyncedVisible = MutableStateFlow(false)

    /**
     * Either an app-wide data sync or a manual pull refresh shows the home status as syncing.
     */
    private val homeDataSyncing: StateFlow<Boolean> = combine(
        flow { emitHomeDataSyncing() },
        _isRefreshing,
        HomeDataSyncingCombiner()::invoke
    )
        .stateIn(viewModelScope, SharingStarted.Lazily, false)

    /** 首页设备状态：手动刷新时优先显示数据同步状态，刷新结束后短暂显示已同步。 */
    val homeDeviceStatus: StateFlow<HomeDeviceStatus> = combine(
        connectState,
        homeDataSyncing,
        _homeDataSyncedVisible,
        HomeDeviceStatusMapper()::invoke
    ).stateIn(viewModelScope, SharingStarted.Lazily, HomeDeviceStatus.Disconnected)

    init {
        // Each synced event shows Synced for 1.8 s. Events are handled one at a time, so a later
        // event starts its own window only after the current delay ends.
        viewModelScope.launch {
            // Collection lasts as long as viewModelScope and stops when the view model is cleared.
            flow { emitHomeDataSyncedEvents() }.collect(HomeDataSyncedCollector(this@MainViewModel))
        }
    }

    // ==================== 方法 ====================

    companion object {
        /**
         * Caps how long the refresh indicator waits for the priority types. The background sync
         * itself keeps running past this limit.
         */
        private const val HOME_REFRESH_PRIORITY_WAIT_MS = 5_000L
    }

    /**
     * Returns at once; all work runs in a viewModelScope coroutine. The steps in order are: init
     * BLE and the sync coordinator, skip if a sport session or measurement is active, reconnect if
     * disconnected, wait up to 15 s for Connected, choose a device, skip if a sync is already
     * running, then launch the sync and wait for its priority part.
     */
    fun syncData() {
        viewModelScope.launch {
            // With no app instance the call does nothing and isRefreshing is never touched.
            val app = RingApp.instance ?: return@launch
            AppLogger.i("MainViewModel", "home pull refresh syncData requested")

            // viewModelScope runs on the main dispatcher and nothing suspends between this check
            // and the assignment below, so a second call made while a refresh runs is ignored.
            if (_isRefreshing.value) {
                AppLogger.i("MainViewModel", "home pull refresh syncData ignored: already refreshing")
                return@launch
            }

            // Set before the try so the finally clears it on every exit: early returns, exceptions
            // and cancellation.
            _isRefreshing.value = true
            try {
                // Both initializations must succeed before bleClient or getSyncCoordinator is used
                // further down.
                if (!app.ensureBleInitialized()) {
                    AppLogger.w("MainViewModel", "pull refresh: BLE initialization failed")
                    return@launch
                }
                if (!app.ensureSyncCoordinatorInitialized()) {
                    AppLogger.w("MainViewModel", "pull refresh: SyncCoordinator initialization failed")
                    return@launch
                }

                // The short delays before these early returns keep isRefreshing true that long
                // before the finally clears it.
                if (app.hasActiveSportSession()) {
                    AppLogger.i("MainViewModel", "pull refresh skipped: active sport")
                    delay(300)
                    return@launch
                }

                // A snapshot of the current value; only the Measuring state blocks the refresh.
                val measurementState = app.bleClient.measurementController.state.value
                if (measurementState is MeasurementState.Measuring) {
                    AppLogger.i(
                        "MainViewModel",
                        "pull refresh skipped: active measurement type=${measurementState.type}, " +
                            "progress=${measurementState.progress}"
                    )
                    delay(300)
                    return@launch
                }

                // Connecting or Disconnecting only logs and falls through to the wait below. Any
                // other non-connected state tries to reconnect to the user's auto-connect target.
                val currentConnectState = app.bleClient.connectionState.value
                if (currentConnectState !is BleConnectionState.Connected) {
                    if (currentConnectState is BleConnectionState.Connecting ||
                        currentConnectState is BleConnectionState.Disconnecting
                    ) {
                        AppLogger.i(
                            "MainViewModel",
                            "pull refresh: connection already in progress, wait for ready, state=$currentConnectState"
                        )
                    } else {
                        // With no signed-in user the target is null, and the blank check below
                        // ends the refresh.
                        val currentUser = userRepository.getCurrentUser()
                        val reconnectTarget = currentUser?.let {
                            deviceRepository.getAutoConnectTarget(it.userId)
                        }
                        val reconnectDeviceId = reconnectTarget?.resolvedDeviceId

                        // Covers a missing user, a missing target, a null resolved ID and a blank
                        // ID alike.
                        if (reconnectDeviceId.isNullOrBlank()) {
                            AppLogger.i("MainViewModel", "pull refresh reconnect skipped: no auto-connect target")
                            delay(500)
                            return@launch
                        }

                        AppLogger.i(
                            "MainViewModel",
                            "pull refresh: disconnected, reconnect last device=${AppLogger.maskMac(reconnectDeviceId)}"
                        )
                        // The MAC check must pass before the scanner is stopped or a connection is
                        // requested.
                        if (!app.validateMacBeforeAutoConnect(reconnectDeviceId)) {
                            AppLogger.w("MainViewModel", "pull refresh reconnect blocked by MAC authorization")
                            delay(500)
                            return@launch
                        }
                        // 主动重连前先停止扫描。
                        app.bleClient.scanner.stop()
                        // The result is only logged; success is judged by the readiness wait that
                        // follows.
                        val result = app.bleClient.connectionController.connect(reconnectDeviceId)
                        AppLogger.i("MainViewModel", "pull refresh reconnect request result=$result")
                    }
                }

                // Fast path when already Connected. Otherwise the wait gets 15 s, and a timeout's
                // null counts as false.
                val reachedReady = if (app.bleClient.connectionState.value is BleConnectionState.Connected) {
                    true
                } else {
                    withTimeoutOrNull(15_000) {
                        awaitConnectionReady(app)
                    } ?: false
                }

                if (!reachedReady) {
                    val finalConnectState = app.bleClient.connectionState.value
                    AppLogger.w("MainViewModel", "pull refresh reconnect timeout, state=$finalConnectState")
                    // Only a connection still in Connecting is marked as timed out; any other
                    // final state is left as it is.
                    if (finalConnectState is BleConnectionState.Connecting) {
                        app.bleClient.connectionController.markConnectionTimeout("pull_refresh_timeout")
                    }
                    return@launch
                }

                AppLogger.i("MainViewModel", "pull refresh: device ready, continue data sync")

                // The user is read again after the possible wait. The auto-connect target comes
                // first, and the current device is used only if it is bound.
                val currentUser = userRepository.getCurrentUser() ?: return@launch
                val deviceIdToSync = (deviceRepository.getAutoConnectTarget(currentUser.userId)
                    ?: currentDevice.value?.takeIf { it.isBound })
                    ?.resolvedDeviceId

                // Ends the refresh when neither the auto-connect target nor a bound current device
                // gives a device ID.
                if (deviceIdToSync == null) {
                    return@launch
                }

                AppLogger.d("MainViewModel", "syncData: start, userId=${currentUser.userId}, deviceId=$deviceIdToSync")

                // A sync already in progress is left to finish, and no second one is started.
                val syncState = app.getSyncCoordinator().isSyncing.value
                if (syncState) {
                    AppLogger.i("MainViewModel", "pull refresh: sync already running, finish refresh indicator")
                    delay(300)
                    return@launch
                }

                delay(300)

                // The background sync is launched directly in viewModelScope, so it is a sibling
                // of this coroutine. It is not cancelled when the refresh ends, and its exceptions
                // do not reach the catch below. It is expected to complete prioritySyncDone once
                // STEPS, REALTIME_ACTIVITY and SLEEP are saved.
                val prioritySyncDone = CompletableDeferred<Unit>()
                viewModelScope.launch {
                    syncDataBackground(
                        app = app,
                        deviceId = deviceIdToSync,
                        priorityTypes = setOf(
                            SyncDataType.STEPS,
                            SyncDataType.REALTIME_ACTIVITY,
                            SyncDataType.SLEEP
                        ),
                        model = this@MainViewModel,
                        priorityDone = prioritySyncDone,
                        user = currentUser
                    )
                }

                // Both a null (timeout) and a non-true result count as unfinished. If the priority
                // types finish at 2 s the indicator clears at about 2 s; if they take 7 s it
                // clears at 5 s.
                val priorityFinished = withTimeoutOrNull(HOME_REFRESH_PRIORITY_WAIT_MS) {
                    awaitPriorityFinished(prioritySyncDone)
                }
                if (priorityFinished != true) {
                    AppLogger.i(
                        "MainViewModel",
                        "pull refresh: priority sync still running after ${HOME_REFRESH_PRIORITY_WAIT_MS}ms, finish refresh indicator"
                    )
                }
            } catch (e: Exception) {
                // Failures are logged, not rethrown; the finally still clears the indicator.
                AppLogger.e("MainViewModel", "pull refresh failed", e)
            } finally {
                // The only place where isRefreshing returns to false after being set above.
                _isRefreshing.value = false
            }
        }
    }
}

/**
 * Stands in for a missing summary or suggestion text. It is public so that code reading the UI
 * state can compare against it.
 */
const val NO_ANALYSIS_RESULT_SENTINEL = "__no_analysis__"
/**
 * A comparison text equal to this constant is treated as absent by comparisonText.
 */
private const val NO_COMPARISON_PLACEHOLDER = "暂无前日对比数据"

/**
 * Uses only the given list, with fallback disabled.
 */
fun buildHomeAiHealthAnalysis(
    analyses: List<DailyAnalysisEntity>,
    deviceId: String
): HomeAiHealthAnalysisUiState {
    return buildHomeAiHealthAnalysis(analyses, emptyList(), fallbackAllowed = false, deviceId)
}

// Localized texts, when present, take precedence over the texts parsed from the result JSON.
internal fun buildHomeAiHealthAnalysis(
    summary: DailyAnalysisEntity?,
    localizedText: LocalizedAnalysisText? = null
): HomeAiHealthAnalysisUiState {
    // A null summary gives the default state.
    if (summary == null) return HomeAiHealthAnalysisUiState()
    // Hearts are the clamped score divided by 20: 87 gives 4, 100 gives 5 and 19 gives 0.
    val score = summary.score.coerceIn(0, 100)
    val (summaryText, suggestionText) = parseAnalysisResult(summary.resultJson)
    // Summary text precedence is localized comparison, then localized summary, then the JSON
    // comparison, then the parsed summary. The parsed summary may be the sentinel.
    return HomeAiHealthAnalysisUiState(
        score = score,
        analysisDate = summary.analysisDate,
        filledHearts = (score / 20).coerceIn(0, 5),
        statusText = healthStatusText(summary.status),
        summaryText = localizedText?.comparison
            ?: localizedText?.summary
            ?: comparisonText(summary.resultJson)
            ?: summaryText,
        suggestionText = localizedText?.suggestion ?: suggestionText,
        metrics = parseHomeAiMetrics(summary.resultJson)
    )
}

/**
 * Prefers a health_summary from the yesterday list. The fallback list is tried only when
 * fallbackAllowed is true, and the default state is returned when neither yields one.
 */
fun buildHomeAiHealthAnalysis(
    yesterdayAnalyses: List<DailyAnalysisEntity>,
    fallbackAnalyses: List<DailyAnalysisEntity>,
    fallbackAllowed: Boolean,
    deviceId: String
): HomeAiHealthAnalysisUiState {
    val summary = selectHomeHealthSummaryAnalysis(yesterdayAnalyses, deviceId)
        ?: fallbackAnalyses.takeIf { fallbackAllowed }?.let { selectHomeHealthSummaryAnalysis(it, deviceId) }
        ?: return HomeAiHealthAnalysisUiState()
    // Scoring and hearts match the single-summary overload, but no localized text is applied.
    val score = summary.score.coerceIn(0, 100)
    val (summaryText, suggestionText) = parseAnalysisResult(summary.resultJson)
    return HomeAiHealthAnalysisUiState(
        score = score,
        analysisDate = summary.analysisDate,
        filledHearts = (score / 20).coerceIn(0, 5),
        statusText = healthStatusText(summary.status),
        summaryText = comparisonText(summary.resultJson) ?: summaryText,
        suggestionText = suggestionText,
        metrics = parseHomeAiMetrics(summary.resultJson)
    )
}

/**
 * Fixed order sleep, activity, heart_rate, each with the placeholder value; parseHomeAiMetrics
 * maps over this same list.
 */
internal fun defaultHomeAiMetrics(): List<HealthMetric> {
    return listOf(
        HealthMetric(title = "sleep", value = "--"),
        HealthMetric(title = "activity", value = "--"),
        HealthMetric(title = "heart_rate", value = "--")
    )
}

/**
 * Each metric is read from the metrics object, clamped to 0..100, and shown as "--" if it is
 * missing or unreadable. For example, {"metrics":{"sleep":130,"activity":"72","heart_rate":null}}
 * gives 100, 72 and --. Malformed JSON gives all defaults.
 */
private fun parseHomeAiMetrics(resultJson: String): List<HealthMetric> {
    return runCatching {
        val metricsJson = JSONObject(resultJson).optJSONObject("metrics")
        defaultHomeAiMetrics().map { metric ->
            val value = when (metric.title) {
                "sleep" -> metricsJson?.optIntOrNull("sleep")
                "activity" -> metricsJson?.optIntOrNull("activity")
                "heart_rate" -> metricsJson?.optIntOrNull("heart_rate")
                else -> null
            }?.coerceIn(0, 100)?.toString() ?: "--"
            metric.copy(value = value)
        }
    }.getOrDefault(defaultHomeAiMetrics())
}

/**
 * Accepts numbers, which are truncated so 72.9 becomes 72, and numeric strings such as "72".
 * Absent keys, JSON null, non-numeric strings like "72.5", and other types give null.
 */
private fun JSONObject.optIntOrNull(key: String): Int? {
    return if (has(key) && !isNull(key)) {
        when (val value = opt(key)) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }
    } else {
        null
    }
}

// Prefers analyses for the given device (or device-less ones), then picks the latest health summary.
private fun selectHomeHealthSummaryAnalysis(
    analyses: List<DailyAnalysisEntity>,
    deviceId: String
): DailyAnalysisEntity? {
    // Keeps rows for this device or with no device. If no row matches, it uses the whole list, so
    // another device's analysis can be chosen.
    val scopedAnalyses = analyses
        .filter { it.deviceId == null || it.deviceId == deviceId }
        .ifEmpty { analyses }
    // The metric type match ignores case. Rows are ranked by updatedAt, then createdAt, then 0,
    // and on a tie the first row in list order wins.
    return scopedAnalyses
        .filter { it.metricType.equals("health_summary", ignoreCase = true) }
        .maxByOrNull { it.updatedAt ?: it.createdAt ?: 0L }
}

/**
 * Repeats the same selection as the four-argument buildHomeAiHealthAnalysis, so the logged choice
 * matches what would be shown.
 */
private fun logHomeAiAnalysisCandidates(
    deviceId: String,
    fallbackAllowed: Boolean,
    yesterdayAnalyses: List<DailyAnalysisEntity>,
    fallbackAnalyses: List<DailyAnalysisEntity>
) {
    val selected = selectHomeHealthSummaryAnalysis(yesterdayAnalyses, deviceId)
        ?: fallbackAnalyses.takeIf { fallbackAllowed }?.let { selectHomeHealthSummaryAnalysis(it, deviceId) }
    AppLogger.d(
        "MainViewModel",
        "home AI candidates: device=$deviceId, fallbackAllowed=$fallbackAllowed, yesterday=${summarizeHomeAiCandidates(yesterdayAnalyses)}, fallback=${summarizeHomeAiCandidates(fallbackAnalyses)}, selected=${selected?.analysisDate}/${selected?.metricType}/score=${selected?.score}/device=${selected?.deviceId}"
    )
}

/**
 * Rows with the same date, metric type and device collapse into one "key xN" entry, and a null
 * device prints as "null". Two such device-less rows give "[date:health_summary:null x2]".
 */
private fun summarizeHomeAiCandidates(analyses: List<DailyAnalysisEntity>): String {
    if (analyses.isEmpty()) return "empty"
    return analyses
        .groupingBy { "${it.analysisDate}:${it.metricType}:${it.deviceId ?: "null"}" }
        .eachCount()
        .entries
        .joinToString(prefix = "[", postfix = "]") { "${it.key} x${it.value}" }
}

/**
 * Returns null for malformed JSON, a missing comparison object, text that is empty after trimming,
 * or the placeholder.
 */
private fun comparisonText(resultJson: String): String? {
    return runCatching {
        JSONObject(resultJson)
            .optJSONObject("comparison")
            ?.optString("text")
            ?.trim()
            ?.takeIf { it.isNotEmpty() && it != NO_COMPARISON_PLACEHOLDER }
    }.getOrNull()
}

/**
 * Any parse failure gives the sentinel for both texts.
 */
private fun parseAnalysisResult(resultJson: String): Pair<String, String> {
    return runCatching {
        val json = JSONObject(resultJson)
        val summary = json.firstText("summary") ?: NO_ANALYSIS_RESULT_SENTINEL
        val suggestion = json.firstText("suggestion") ?: NO_ANALYSIS_RESULT_SENTINEL
        summary to suggestion
    }.getOrElse {
        NO_ANALYSIS_RESULT_SENTINEL to NO_ANALYSIS_RESULT_SENTINEL
    }
}

/**
 * When the key holds an array, it returns the first element that is not blank after trimming, and
 * an all-blank array gives null with no string fallback. Otherwise it uses the trimmed optString,
 * where a missing key yields empty and so null. For example, ["", " a "] gives "a".
 */
private fun JSONObject.firstText(key: String): String? {
    optJSONArray(key)?.let { array ->
        for (index in 0 until array.length()) {
            array.optString(index).trim().takeIf { it.isNotEmpty() }?.let { return it }
        }
        return null
    }
    return optString(key).trim().takeIf { it.isNotEmpty() }
}

/**
 * Matching ignores case, so "Good" becomes "good". Any other status becomes an empty string.
 */
private fun healthStatusText(status: String): String {
    return when (status.lowercase()) {
        "excellent" -> "excellent"
        "good" -> "good"
        "attention" -> "attention"
        "warning" -> "warning"
        else -> ""
    }
}
