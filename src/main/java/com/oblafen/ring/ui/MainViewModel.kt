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
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.AiAnalysisEntity
import com.oblafen.ring.data.local.entity.DeviceBindingUiState
import com.oblafen.ring.data.local.entity.DeviceEntity
import com.oblafen.ring.data.local.entity.SyncRecord
import com.oblafen.ring.data.local.entity.getResolvedDeviceId
import com.oblafen.ring.data.local.entity.toDeviceBindingUiState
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
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn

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
    private val deviceRepository: DeviceRepository,
    private val healthRepository: HealthRepository,
    private val sportRepository: SportRepository,
    private val healthOverviewRepository: HealthOverviewRepository,
    private val aiAnalysisRepository: AiAnalysisRepository,
    private val aiAnalysisTextResolver: AiAnalysisTextResolver,
    private val userSettingsProvider: UserSettingsProvider,
    private val appDateProvider: AppDateProvider,
    private val db: AppDatabase,
    private val connectStateFlow: Flow<Int>,
    private val appForegroundFlow: StateFlow<Boolean>
) : ViewModel() {

    var healthScreenCache: HealthScreenCache? = null
    var sportScreenCache: SportScreenCache? = null
    private val healthDetailCache = LinkedHashMap<String, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T> getHealthDetailCache(key: String): T? = healthDetailCache[key] as? T

    fun putHealthDetailCache(key: String, value: Any) {
        healthDetailCache[key] = value
        // Eviction keeps at most 48 entries and drops the oldest inserted first, because a default
        // LinkedHashMap keeps insertion order. Putting an existing key again does not move it, so
        // with 48 keys stored a 49th new key removes the entry inserted first.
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
        .flatMapLatest { u ->
            if (u != null) {
                // A logged-out user maps to no device, which clears every flow derived from
                // currentDevice.
                deviceRepository.getDeviceFlow(u.userId)
            } else {
                flowOf(null)
            }
        }
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    /**
     * 当前设备绑定 UI 状态 StateFlow。
     */
    val currentDeviceBindingState: StateFlow<DeviceBindingUiState> = currentDevice
        .map { it.toDeviceBindingUiState() }
        .onEach { bindingState ->
            if (bindingState is DeviceBindingUiState.Migrating) {
                AppLogger.i(
                    "DeviceBinding",
                    "UI showing device migrating state, mac=${bindingState.masked()}"
                )
            }
        }
        .stateIn(viewModelScope, SharingStarted.Lazily, DeviceBindingUiState.NoDevice)

    /** 当前设备的设备 ID。 */
    val deviceId: StateFlow<String?> = currentDevice
        .map { device -> device?.getResolvedDeviceId() }
        .onEach { id ->
            if (id != null) {
                AppLogger.i("DeviceBinding", "currentDeviceId loaded, mac=${AppLogger.maskMac(id)}")
            }
        }
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    // ==================== 今日数据概览 ====================

    /** 今日步数汇总 */
    val todayStepSummary: StateFlow<StepSummary?> = combine(user, deviceId) { u, d -> u to d }
        .combine(appDateProvider.currentDateKey) { (u, d), today -> Triple(u, d, today) }
        .flatMapLatest { (u, d, today) ->
        if (u != null && !d.isNullOrBlank()) {
            healthOverviewRepository.getTodayStepSummaryFlow(u.userId, d, today)
        } else {
            flowOf(null)
        }
    }.stateIn(viewModelScope, SharingStarted.Lazily, null)

    /** 今日睡眠汇总 */
    val todaySleepSummary: StateFlow<SleepSummary?> = combine(user, deviceId) { u, d -> u to d }
        .combine(appDateProvider.currentDateKey) { (u, d), today -> Triple(u, d, today) }
        .flatMapLatest { (u, d, today) ->
            if (u != null && !d.isNullOrBlank()) {
                healthOverviewRepository.getTodaySleepSummaryFlow(u.userId, d, today)
            } else {
                flowOf(null)
            }
        }.stateIn(viewModelScope, SharingStarted.Lazily, null)

    /** 今日睡眠评分 */
    val todaySleepScore: StateFlow<Int?> = combine(user, deviceId) { u, d -> u to d }
        .combine(appDateProvider.currentDateKey) { (u, d), today -> Triple(u, d, today) }
        .flatMapLatest { (u, d, today) ->
            if (u != null && !d.isNullOrBlank()) {
                healthOverviewRepository.getTodaySleepScoreFlow(u.userId, d, today)
            } else {
                flowOf(null)
            }
        }
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    /** 首页 AI 健康分析状态。 */
    val homeAiHealthAnalysis: StateFlow<HomeAiHealthAnalysisUiState> =
        combine(
            user,
            deviceId,
            appForegroundFlow,
            appDateProvider.currentDateKey,
            userSettingsProvider.settings
        ) { u, d, foreground, today, settings ->
            Pair(Triple(u, d, today), Pair(settings.language, foreground))
        }
            .flatMapLatest { (userAndDevice, localeAndForeground) ->
                val (u, d, today) = userAndDevice
                // Today's analysis is checked only while the app is in the foreground. A
                // background change to foreground re-runs this block through flatMapLatest.
                val (localeTag, foreground) = localeAndForeground
                restoreDailyAiAnalysis(
                    aiAnalysisRepository = aiAnalysisRepository,
                    appDateProvider = appDateProvider,
                    userId = u?.userId,
                    deviceMac = d,
                    localeTag = localeTag,
                    todayDateKey = today,
                    shouldCheckToday = foreground
                )
                    .map { (latest, fallback) ->
                        val target = latest ?: fallback
                        // Branch order matters. Disabled, generating and failed-with-no-content
                        // are checked before expiry, so they show even for an old record. Expiry
                        // is checked before success, so stale content is never shown as Success.
                        when {
                            target == null -> HomeAiHealthAnalysisUiState(
                                state = HomeHealthAnalysisState.Empty
                            )
                            target.status == AiAnalysisEntity.STATUS_DISABLED -> {
                                HomeAiHealthAnalysisUiState(
                                    state = HomeHealthAnalysisState.Disabled,
                                    occurredAt = target.updatedAt
                                )
                            }
                            target.status == AiAnalysisEntity.STATUS_GENERATING -> {
                                HomeAiHealthAnalysisUiState(
                                    state = HomeHealthAnalysisState.Generating,
                                    occurredAt = target.updatedAt.takeIf { it > 0L }
                                )
                            }
                            // A failed record that still has resultText or payloadJson skips this
                            // branch and may still show as Success or ParseError below.
                            target.status == AiAnalysisEntity.STATUS_FAILED &&
                                target.resultText.isNullOrBlank() &&
                                target.payloadJson.isNullOrBlank() -> {
                                HomeAiHealthAnalysisUiState(
                                    state = HomeHealthAnalysisState.Failed,
                                    occurredAt = target.completedAt ?: target.updatedAt.takeIf { it > 0L }
                                )
                            }
                            aiAnalysisRepository.isExpired(target) -> HomeAiHealthAnalysisUiState(
                                state = HomeHealthAnalysisState.Expired
                            )
                            // A non-null resultText counts as content even when it is blank.
                            target.status == AiAnalysisEntity.STATUS_SUCCESS ||
                                target.resultText != null ||
                                !target.payloadJson.isNullOrBlank() -> {
                                val structured = aiAnalysisTextResolver.resolve(target)
                                // Content the resolver cannot turn into a title and preview shows
                                // as ParseError instead of an empty success.
                                if (structured != null) {
                                    HomeAiHealthAnalysisUiState(
                                        state = HomeHealthAnalysisState.Success,
                                        title = structured.title,
                                        summary = structured.previewText,
                                        occurredAt = (target.completedAt ?: target.updatedAt).takeIf { it > 0L }
                                    )
                                } else {
                                    HomeAiHealthAnalysisUiState(
                                        state = HomeHealthAnalysisState.ParseError,
                                        occurredAt = target.completedAt ?: target.updatedAt.takeIf { it > 0L }
                                    )
                                }
                            }
                            else -> HomeAiHealthAnalysisUiState(
                                state = HomeHealthAnalysisState.Loading
                            )
                        }
                    }
            }
            .stateIn(viewModelScope, SharingStarted.Lazily, HomeAiHealthAnalysisUiState())

    /** 当前选中设备最近一次成功保存同步数据的时间。 */
    val homeLastSyncAt: StateFlow<Long?> = currentDevice
        .flatMapLatest { device ->
            if (device == null || device.lastDataSyncTime <= 0L) {
                flowOf(null)
            } else {
                db.syncRecordDao().getLastSyncTimeFlowForDevice(
                    device.deviceId,
                    SyncRecord.SYNC_TYPE_ALL,
                    SyncRecord.STATUS_SUCCESS
                )
            }
        }
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    /** BLE 连接状态 */
    val isConnected: StateFlow<Boolean> = connectState
        .map { it == BleConnectionStatus.CONNECTED }
        .stateIn(viewModelScope, SharingStarted.Lazily, false)

    // ==================== 同步状态 ====================

    private val _isRefreshing = MutableStateFlow(false)

    /** 是否正在执行首页下拉刷新。 */
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()
    private val _homeDataSyncedVisible = MutableStateFlow(false)

    /**
     * Either a manual pull refresh or an app-wide data sync shows the home status as syncing.
     */
    private val homeDataSyncing: StateFlow<Boolean> = combine(
        _isRefreshing,
        observeHomeDataSyncing()
    ) { manualRefreshing, dataSyncing ->
        manualRefreshing || dataSyncing
    }
        .stateIn(viewModelScope, SharingStarted.Lazily, false)

    /** 首页设备状态：手动刷新时优先显示数据同步状态，刷新结束后短暂显示已同步。 */
    val homeDeviceStatus: StateFlow<HomeDeviceStatus> = combine(
        connectState,
        homeDataSyncing,
        _homeDataSyncedVisible
    ) { currentConnectState, dataSyncing, synced ->
        when {
            // Syncing and Synced are shown only while connected. Syncing outranks the short Synced
            // display.
            currentConnectState == BleConnectionStatus.CONNECTED -> {
                when {
                    dataSyncing -> HomeDeviceStatus.Syncing
                    synced -> HomeDeviceStatus.Synced
                    else -> HomeDeviceStatus.Connected
                }
            }
            currentConnectState == BleConnectionStatus.CONNECTING -> HomeDeviceStatus.Connecting
            else -> HomeDeviceStatus.Disconnected
        }
    }.stateIn(viewModelScope, SharingStarted.Lazily, HomeDeviceStatus.Disconnected)

    init {
        // Each synced event shows Synced for HOME_SYNCED_VISIBLE_MS, 1.8 s. Events are handled one
        // at a time, so a later event starts its own window only after the current delay ends.
        viewModelScope.launch {
            observeHomeDataSyncedEvents().collect {
                _homeDataSyncedVisible.value = true
                delay(HOME_SYNCED_VISIBLE_MS)
                _homeDataSyncedVisible.value = false
            }
        }
    }

    // ==================== 方法 ====================

    companion object {
        private const val HOME_REFRESH_PRIORITY_WAIT_MS = 5_000L
        private const val HOME_SYNCED_VISIBLE_MS = 1_800L
    }

    private fun observeHomeDataSyncing(): Flow<Boolean> {
        return flow {
            val app = RingApp.instance
            // Emitting false once lets combine produce a value even without the app instance.
            // Without it, homeDataSyncing would never leave its initial value.
            if (app == null) {
                emit(false)
                return@flow
            }
            emitAll(app.observeHomeDataSyncing())
        }
    }

    private fun observeHomeDataSyncedEvents(): Flow<Long> {
        return flow {
            // Without the app instance this flow completes with no events, so Synced is never
            // shown.
            val app = RingApp.instance ?: return@flow
            app.homeDataSyncedEvents.collect { completedAt ->
                emit(completedAt)
            }
        }
    }

    fun syncData() {
        viewModelScope.launch {
            val app = RingApp.instance ?: return@launch
            AppLogger.i("MainViewModel", "home pull refresh syncData requested")

            // A second pull while one is running returns at once and does not start a parallel
            // reconnect or sync.
            if (_isRefreshing.value) {
                AppLogger.i("MainViewModel", "home pull refresh syncData ignored: already refreshing")
                return@launch
            }

            // This is set before try, so finally always clears it on every return path below.
            _isRefreshing.value = true
            try {
                if (!app.ensureBleInitialized()) {
                    AppLogger.w("MainViewModel", "pull refresh: BLE initialization failed")
                    return@launch
                }
                if (!app.ensureSyncCoordinatorInitialized()) {
                    AppLogger.w("MainViewModel", "pull refresh: SyncCoordinator initialization failed")
                    return@launch
                }

                if (app.hasActiveSportSession()) {
                    AppLogger.i("MainViewModel", "pull refresh skipped: active sport")
                    // The short delay keeps the refresh indicator visible briefly before finally
                    // clears it.
                    delay(300)
                    return@launch
                }

                val measurementState = app.getBleClient().measurementController.state.value
                if (measurementState is MeasurementState.Measuring) {
                    AppLogger.i(
                        "MainViewModel",
                        "pull refresh skipped: active measurement type=${measurementState.type}, " +
                            "progress=${measurementState.progress}"
                    )
                    delay(300)
                    return@launch
                }

                val currentConnectState = app.getBleClient().connectionState.value
                if (currentConnectState !is BleConnectionState.Connected) {
                    // A connection that is already connecting or disconnecting gets no new connect
                    // call. The ready wait below handles it.
                    if (currentConnectState is BleConnectionState.Connecting ||
                        currentConnectState is BleConnectionState.Disconnecting
                    ) {
                        AppLogger.i(
                            "MainViewModel",
                            "pull refresh: connection already in progress, wait for ready, state=$currentConnectState"
                        )
                    } else {
                        val currentUser = userRepository.getCurrentUser()
                        val reconnectTarget = currentUser?.let {
                            deviceRepository.getAutoConnectTarget(it.userId)
                        }
                        val reconnectDeviceId = reconnectTarget?.getResolvedDeviceId()

                        // With no auto-connect target there is nothing to reconnect to, so the
                        // refresh ends here.
                        if (reconnectDeviceId.isNullOrBlank()) {
                            AppLogger.i("MainViewModel", "pull refresh reconnect skipped: no auto-connect target")
                            delay(500)
                            return@launch
                        }

                        AppLogger.i(
                            "MainViewModel",
                            "pull refresh: disconnected, reconnect last device=${AppLogger.maskMac(reconnectDeviceId)}"
                        )
                        // The MAC must pass authorization before any connect attempt.
                        if (!app.validateMacBeforeAutoConnect(reconnectDeviceId)) {
                            AppLogger.w("MainViewModel", "pull refresh reconnect blocked by MAC authorization")
                            delay(500)
                            return@launch
                        }
                        // 主动重连前先停止扫描。
                        app.getBleClient().scanner.stop()
                        val result = app.getBleClient().connectionController.connect(reconnectDeviceId)
                        AppLogger.i("MainViewModel", "pull refresh reconnect request result=$result")
                    }
                }

                // If not already connected, wait up to 15 s for readiness. A timeout gives null,
                // which is treated as not ready.
                val reachedReady = if (app.getBleClient().connectionState.value is BleConnectionState.Connected) {
                    true
                } else {
                    withTimeoutOrNull(15_000) {
                        app.connectionReady()
                    } ?: false
                }

                if (!reachedReady) {
                    val finalConnectState = app.getBleClient().connectionState.value
                    AppLogger.w("MainViewModel", "pull refresh reconnect timeout, state=$finalConnectState")
                    // Only a connection still stuck in Connecting is marked as timed out. Other
                    // states are left as they are.
                    if (finalConnectState is BleConnectionState.Connecting) {
                        app.getBleClient().connectionController.markConnectionTimeout("pull_refresh_timeout")
                    }
                    return@launch
                }

                AppLogger.i("MainViewModel", "pull refresh: device ready, continue data sync")

                val currentUser = userRepository.getCurrentUser() ?: return@launch
                // The auto-connect target wins. The current device is used only if it is bound.
                val deviceIdToSync = (deviceRepository.getAutoConnectTarget(currentUser.userId)
                    ?: currentDevice.value?.takeIf { it.isBound() })
                    ?.getResolvedDeviceId()

                if (deviceIdToSync == null) {
                    return@launch
                }

                AppLogger.d("MainViewModel", "syncData: start, userId=${currentUser.userId}, deviceId=$deviceIdToSync")

                // If the coordinator is already syncing, no second sync is started and the
                // indicator is simply cleared.
                val syncState = app.getSyncCoordinator().isSyncing.value
                if (syncState) {
                    AppLogger.i("MainViewModel", "pull refresh: sync already running, finish refresh indicator")
                    delay(300)
                    return@launch
                }

                delay(300)

                val prioritySyncDone = CompletableDeferred<Boolean>()
                // The priority sync runs in its own coroutine in viewModelScope. The refresh can
                // therefore finish and clear the indicator while this sync keeps running.
                viewModelScope.launch {
                    syncDataInBackground(
                        app = app,
                        deviceId = deviceIdToSync,
                        typesToSync = setOf(
                            SyncDataType.STEPS,
                            SyncDataType.REALTIME_ACTIVITY,
                            SyncDataType.SLEEP
                        ),
                        reason = RingApp.SyncDataCompletedReason.PRIORITY_HOME_REFRESH,
                        completion = prioritySyncDone,
                        currentUser = currentUser
                    )
                }

                // The wait is capped at HOME_REFRESH_PRIORITY_WAIT_MS, 5 s. A timeout gives null
                // and the indicator is cleared anyway.
                val priorityFinished = withTimeoutOrNull(HOME_REFRESH_PRIORITY_WAIT_MS) {
                    prioritySyncDone.await()
                }
                if (priorityFinished != true) {
                    AppLogger.i(
                        "MainViewModel",
                        "pull refresh: priority sync still running after ${HOME_REFRESH_PRIORITY_WAIT_MS}ms, finish refresh indicator"
                    )
                }
            } catch (e: Exception) {
                AppLogger.e("MainViewModel", "pull refresh failed", e)
            } finally {
                _isRefreshing.value = false
            }
        }
    }
}
