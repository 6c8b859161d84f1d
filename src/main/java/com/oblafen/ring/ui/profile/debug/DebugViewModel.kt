/*
 * Backs a debug screen for the ring app. Each DebugEvent passed to onEvent starts a handler, and
 * most handlers launch a coroutine in viewModelScope for one action: a BLE sync, clearing local
 * data, generating mock data or an AI report, querying the device, or a cloud login and upload.
 * The handlers share one pattern. They raise a busy flag in one of the MutableStateFlows, move
 * database and device calls to Dispatchers.IO, append lines to a timestamped message log, set a
 * toast, and lower the flag in finally. All eighteen flows are folded into the single uiState the
 * screen observes. Cloud actions first pass ensureLoggedIn, then resolve the auto-connect device,
 * which needs a non-blank serverDeviceId before any batch upload.
 */
package com.oblafen.ring.ui.profile.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.core.error.AppError
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.contract.RingBleClient
import com.oblafen.ring.data.ble.sync.SyncDataPersister
import com.oblafen.ring.data.ble.sync.SyncResult
import com.oblafen.ring.data.ble.yucheng.YcRingBleClient
import com.oblafen.ring.data.cloud.CloudAuthRepository
import com.oblafen.ring.data.cloud.CloudDeviceRepository
import com.oblafen.ring.data.cloud.CloudProfileRepository
import com.oblafen.ring.data.cloud.batch.BloodOxygenBatchRepository
import com.oblafen.ring.data.cloud.batch.BloodPressureBatchRepository
import com.oblafen.ring.data.cloud.batch.BloodSugarBatchRepository
import com.oblafen.ring.data.cloud.batch.CloudBatchUploader
import com.oblafen.ring.data.cloud.batch.HeartRateBatchRepository
import com.oblafen.ring.data.cloud.batch.PressureBatchRepository
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.resolvedDeviceId
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import com.oblafen.ring.data.user.AppStateRepository
import com.oblafen.ring.domain.repository.HealthRepository
import com.oblafen.ring.domain.user.UserRepository
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Receives the BLE client, repositories and database directly. The last five dependencies are
 * nullable, and each cloud action checks the one it needs, showing 云同步未初始化 or 云认证未初始化 instead of
 * running when it is null. bleClient, healthRepository, db and userRepository are internal, so
 * other code in the module that is handed this view model can read them.
 */
class DebugViewModel(
    internal val bleClient: RingBleClient,
    internal val healthRepository: HealthRepository,
    internal val db: AppDatabase,
    internal val userRepository: UserRepository,
    private val appStateRepository: AppStateRepository,
    private val cloudDeviceRepository: CloudDeviceRepository?,
    private val cloudProfileRepository: CloudProfileRepository?,
    private val cloudAuthRepository: CloudAuthRepository?,
    private val cloudBatchUploader: CloudBatchUploader?,
    private val dataApi: SyncServerDataApi?,
) : ViewModel() {

    companion object {
        /**
         * Added to every message that log() forwards to AppLogger, giving lines of the form
         * [Debug] message.
         */
        private const val TAG = "Debug"
        /**
         * Shared by all date-key parsing and formatting here. A key must be a four-digit year, a
         * two-digit month and a two-digit day joined by hyphens. Otherwise LocalDate.parse throws,
         * and selectedMockDate and shiftMockDate fall back to the day before the app date.
         */
        internal val DATE_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        /**
         * The tables resetHealthUploadStatus rewrites inside one transaction: twenty of them, a
         * record table plus a summary or sample table for each of ten data kinds. Each name is
         * spliced into the UPDATE text, so every listed table must have an uploadStatus column. If
         * one lacks it, that statement throws and the whole reset rolls back.
         */
        private val CLOUD_UPLOAD_TABLES = listOf(
            "activity_record",
            "activity_daily_summary",
            "sleep_session",
            "sleep_daily_summary",
            "sport_session",
            "sport_realtime_sample",
            "heart_rate_record",
            "heart_rate_daily_summary",
            "blood_oxygen_record",
            "blood_oxygen_daily_summary",
            "blood_pressure_record",
            "blood_pressure_daily_summary",
            "blood_sugar_record",
            "blood_sugar_daily_summary",
            "hrv_record",
            "hrv_daily_summary",
            "pressure_record",
            "pressure_daily_summary",
            "temperature_record",
            "temperature_daily_summary",
        )
    }

    /**
     * Shared busy flag for the screen. In this class only setRealUploadSport raises and lowers it.
     */
    private val _isLoading = MutableStateFlow(false)
    /**
     * Holds one flag per sync kind. Each sync method flips only its own flag through copy, so
     * several syncs can run at once without clearing each other's flags: viewModelScope runs these
     * read-copy-write steps on the main thread, where they cannot interleave.
     */
    private val _syncState = MutableStateFlow(SyncState())
    private val _clearState = MutableStateFlow(ClearState())
    /**
     * Holds the selected mock date key and the generation flag. The key is read by
     * selectedMockDate, shiftMockDate and generateMockHealthData, and changed only by
     * shiftMockDate in this class.
     */
    private val _mockDataState = MutableStateFlow(MockDataState())
    private val _cloudState = MutableStateFlow(CloudTestState())
    /**
     * Internal, unlike its neighbours, so code in the same module can set the capability text.
     * checkCapability itself only toggles _isCheckingCapability.
     */
    internal val _capabilityResult = MutableStateFlow<String?>(null)
    private val _isCheckingCapability = MutableStateFlow(false)
    /**
     * Each of the four device-query texts is set to null when its query starts and to the
     * formatted report when it ends. So the screen never shows the previous run's text next to a
     * running spinner.
     */
    private val _userConfigResult = MutableStateFlow<String?>(null)
    private val _isGettingUserConfig = MutableStateFlow(false)
    private val _bpCalibrationResult = MutableStateFlow<String?>(null)
    private val _isGettingBpCalibration = MutableStateFlow(false)
    private val _deviceInfoResult = MutableStateFlow<String?>(null)
    private val _isGettingDeviceInfo = MutableStateFlow(false)
    private val _nowStepResult = MutableStateFlow<String?>(null)
    private val _isGettingNowStep = MutableStateFlow(false)
    /**
     * Seeded from AppLogger's mode when the view model is built and changed afterwards only by
     * setLogFileMode. A mode switch made elsewhere does not show up here.
     */
    private val _logFileMode = MutableStateFlow(AppLogger.logFileMode)
    /**
     * A one-shot message for the screen, reset to null by DebugEvent.ClearToast. StateFlow drops a
     * value equal to the current one, so setting the same text twice without a clear in between
     * emits only once.
     */
    private val _toastMessage = MutableStateFlow<String?>(null)
    /**
     * The whole accumulated log as one string, built by log(), and null until the first entry.
     * Every flow declared here is wired into one of uiState's combine groups. A new flow must be
     * added there too, or the screen never sees it.
     */
    private val _messageLog = MutableStateFlow<String?>(null)

    // combine takes at most five typed flows, so the UI state is assembled in groups.
    val uiState: StateFlow<DebugUiState> = combine(
        combine(
            combine(
                _isLoading,
                _syncState,
                _clearState,
                _capabilityResult,
                _isCheckingCapability,
            ) { isLoading, syncState, clearState, capabilityResult, isCheckingCapability ->
                DebugUiState(
                    isLoading = isLoading,
                    syncState = syncState,
                    clearState = clearState,
                    capabilityResult = capabilityResult,
                    isCheckingCapability = isCheckingCapability,
                )
            },
            combine(
                _userConfigResult,
                _isGettingUserConfig,
                _bpCalibrationResult,
                _isGettingBpCalibration,
            ) { userConfigResult, isGettingUserConfig, bpCalibrationResult, isGettingBpCalibration ->
                DebugUiState(
                    userConfigResult = userConfigResult,
                    isGettingUserConfig = isGettingUserConfig,
                    bpCalibrationResult = bpCalibrationResult,
                    isGettingBpCalibration = isGettingBpCalibration,
                )
            },
            combine(
                _deviceInfoResult,
                _isGettingDeviceInfo,
                _nowStepResult,
                _isGettingNowStep,
                _logFileMode,
            ) { deviceInfoResult, isGettingDeviceInfo, nowStepResult, isGettingNowStep, logFileMode ->
                DebugUiState(
                    deviceInfoResult = deviceInfoResult,
                    isGettingDeviceInfo = isGettingDeviceInfo,
                    nowStepResult = nowStepResult,
                    isGettingNowStep = isGettingNowStep,
                    logFileMode = logFileMode,
                )
            },
        ) { base, userConfig, functions ->
            DebugUiState(
                isLoading = base.isLoading,
                syncState = base.syncState,
                clearState = base.clearState,
                capabilityResult = base.capabilityResult,
                isCheckingCapability = base.isCheckingCapability,
                userConfigResult = userConfig.userConfigResult,
                isGettingUserConfig = userConfig.isGettingUserConfig,
                bpCalibrationResult = userConfig.bpCalibrationResult,
                isGettingBpCalibration = userConfig.isGettingBpCalibration,
                deviceInfoResult = functions.deviceInfoResult,
                isGettingDeviceInfo = functions.isGettingDeviceInfo,
                nowStepResult = functions.nowStepResult,
                isGettingNowStep = functions.isGettingNowStep,
                logFileMode = functions.logFileMode,
            )
        },
        _cloudState,
        _mockDataState,
        _toastMessage,
        _messageLog,
    ) { base, cloudState, mockDataState, toastMessage, messageLog ->
        base.copy(
            cloudState = cloudState,
            mockDataState = mockDataState,
            toastMessage = toastMessage,
            messageLog = messageLog,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), DebugUiState())

    /**
     * Starts the sport-frame log observer once per view model instance, while it is being
     * constructed.
     */
    init {
        observeRealUploadSportLogs()
    }

    /**
     * Routes each event to exactly one handler. Most handlers launch their own coroutine, so
     * events are neither queued nor debounced: tapping a button twice runs the action twice. Mock
     * generation is the exception, since it checks its own flag. shiftMockDate and ClearToast run
     * synchronously.
     */
    fun onEvent(event: DebugEvent) {
        when (event) {
            DebugEvent.SyncSleep -> syncSleep()
            DebugEvent.SyncSteps -> syncSteps()
            DebugEvent.SyncHeartRate -> syncHeartRate()
            DebugEvent.SyncBloodPressure -> syncBloodPressure()
            DebugEvent.SyncPressure -> syncPressure()
            DebugEvent.SyncComposite -> syncComposite()
            DebugEvent.SyncSportRaw -> syncSportRaw()
            DebugEvent.ClearSleep -> clearSleep()
            DebugEvent.ClearSteps -> clearSteps()
            DebugEvent.ClearHeartRate -> clearHeartRate()
            DebugEvent.ClearBloodOxygen -> clearBloodOxygen()
            DebugEvent.ClearBloodPressure -> clearBloodPressure()
            DebugEvent.ClearHrv -> clearHrv()
            DebugEvent.ClearTemperature -> clearTemperature()
            DebugEvent.ClearPressure -> clearPressure()
            DebugEvent.ClearBloodSugar -> clearBloodSugar()
            DebugEvent.BackfillBloodSugarStatus -> backfillBloodSugarStatus()
            DebugEvent.RebuildBloodSugarSummary -> rebuildBloodSugarSummary()
            DebugEvent.ClearYesterdayAiAnalysis -> clearYesterdayAiAnalysis()
            DebugEvent.RegenerateAiAnalysis -> regenerateAiAnalysis()
            // Previous and next move the selected mock date by one day. shiftMockDate rejects any
            // result later than the app date.
            DebugEvent.SelectPreviousMockDate -> shiftMockDate(-1)
            DebugEvent.SelectNextMockDate -> shiftMockDate(1)
            DebugEvent.GenerateMockHealthData -> generateMockHealthData()
            DebugEvent.CheckCapability -> checkCapability()
            DebugEvent.GetUserConfig -> getUserConfig()
            DebugEvent.GetBpCalibration -> getBpCalibration()
            DebugEvent.GetDeviceInfo -> getDeviceInfo()
            DebugEvent.GetNowStep -> getNowStep()
            // Both directions share one method. The Boolean chooses the command sent and the 开启 or
            // 关闭 wording in the log and toast.
            DebugEvent.StartRealUploadSport -> setRealUploadSport(true)
            DebugEvent.StopRealUploadSport -> setRealUploadSport(false)
            DebugEvent.CloudBindDevice -> cloudBindDevice()
            DebugEvent.CloudUpdateProfile -> cloudUpdateProfile()
            DebugEvent.CloudUpdateAppState -> cloudUpdateAppState()
            DebugEvent.CloudUpdateHealthSettings -> cloudUpdateHealthSettings()
            DebugEvent.CloudRefreshStats -> cloudRefreshStats()
            DebugEvent.CloudResetSyncState -> cloudResetSyncState()
            DebugEvent.CloudSportDbSelfTest -> cloudSportDbSelfTest()
            DebugEvent.CloudUploadHeartRate -> cloudUploadHeartRate()
            DebugEvent.CloudUploadBloodOxygen -> cloudUploadBloodOxygen()
            DebugEvent.CloudUploadBloodPressure -> cloudUploadBloodPressure()
            DebugEvent.CloudUploadBloodSugar -> cloudUploadBloodSugar()
            DebugEvent.CloudUploadHrv -> cloudUploadHrv()
            DebugEvent.CloudUploadPressure -> cloudUploadPressure()
            is DebugEvent.SetLogFileMode -> setLogFileMode(event.mode)
            // Handled inline. The screen clears the toast after showing it, so the next message
            // can be emitted even if it has the same text.
            DebugEvent.ClearToast -> _toastMessage.value = null
        }
    }

    /**
     * Switches the global AppLogger mode first, then mirrors it into _logFileMode for the UI. The
     * closing log() call comes after the switch, so its AppLogger.d line is already written under
     * the new mode.
     */
    private fun setLogFileMode(mode: AppLogger.LogFileMode) {
        AppLogger.setLogFileMode(mode)
        _logFileMode.value = mode
        // This when is an expression over the enum, so it must cover NORMAL, VERBOSE and TRACE.
        // Adding a mode stops compilation until it gets a label here.
        _toastMessage.value = when (mode) {
            AppLogger.LogFileMode.NORMAL -> "日志模式：普通"
            AppLogger.LogFileMode.VERBOSE -> "日志模式：详细"
            AppLogger.LogFileMode.TRACE -> "日志模式：追踪"
        }
        log("日志模式已切换为 ${mode.name}")
    }

    /**
     * Appends one timestamped entry to _messageLog and sends the same text to AppLogger.d with the
     * [Debug] prefix. It is also called from helpers that receive this view model, such as
     * logDebugAiAnalysisSnapshot.
     */
    internal fun log(message: String) {
        val prev = _messageLog.value
        // A new SimpleDateFormat in the default locale per call gives hour-minute-second stamps
        // such as 09:05:07.
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        // Example: an empty log plus message a at 09:05:07 gives [09:05:07] a. Message b at
        // 09:05:09 then gives [09:05:07] a, a newline, and [09:05:09] b.
        _messageLog.value = if (prev == null) "[$time] $message" else "$prev\n[$time] $message"
        AppLogger.d(message = "[$TAG] $message")
    }

    /**
     * Only YcRingBleClient exposes the Real_UploadSport frame log; with any other client nothing
     * is observed and the message log gets no sport lines.
     */
    private fun observeRealUploadSportLogs() {
        // The as? cast yields null for any other client type, and the function returns without
        // launching anything.
        val client = bleClient as? YcRingBleClient ?: return
        viewModelScope.launch {
            // Calls the two-argument observeRealUploadSportLogs with this view model. The
            // collection runs in viewModelScope, so it is cancelled when the view model is
            // cleared.
            observeRealUploadSportLogs(client, this@DebugViewModel)
        }
    }

    /**
     * Sends the Real_UploadSport on or off command through the YcRingBleClient. Both outcomes and
     * exceptions go to the log and the toast, and _isLoading covers the whole call.
     */
    private fun setRealUploadSport(enabled: Boolean) {
        viewModelScope.launch {
            // Raised before anything else and lowered only in finally, so the loading state also
            // covers the unsupported-client branch and any exception.
            _isLoading.value = true
            val actionText = if (enabled) "开启" else "关闭"
            log("$actionText Real_UploadSport(1536) 上报...")
            try {
                // The client type is checked inside try, so the unsupported branch still reaches
                // the finally that lowers _isLoading.
                val client = bleClient as? YcRingBleClient
                if (client != null) {
                    // The command runs on Dispatchers.IO. The result text is then built and
                    // published back on the main thread.
                    val result = withContext(Dispatchers.IO) {
                        setRealUploadSportResult(client, enabled)
                    }
                    // One text serves as both the log entry and the toast, so the two always match
                    // for this action.
                    val resultText = realUploadSportResultText(actionText = actionText, result = result)
                    log(resultText)
                    _toastMessage.value = resultText
                } else {
                    // Other clients get an explanatory log line and a shorter toast, and no
                    // command is sent.
                    log("Real_UploadSport 仅支持玉成 SDK 调试客户端")
                    _toastMessage.value = "当前 BLE 客户端不支持"
                }
            } catch (e: Exception) {
                log("$actionText Real_UploadSport 异常: ${e.message}")
                _toastMessage.value = "$actionText Real_UploadSport 异常: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Maps every RingResult variant to the single line used for log and toast. A Success carrying
     * true adds a hint that depends on actionText being exactly 开启: wait for the received log, or
     * otherwise expect 1536 reports to stop. A Success carrying false reads 指令返回失败. Timeout shows
     * its millis, e.g. 5000 gives 超时: 5000ms.
     */
    private fun realUploadSportResultText(actionText: String, result: RingResult<Boolean>): String = when (result) {
        is RingResult.Success -> if (result.data) {
            "$actionText Real_UploadSport 指令已发送" +
                if (actionText == "开启") "，等待 Real_UploadSport received 日志" else "，后续应停止 1536 上报"
        } else {
            "$actionText Real_UploadSport 指令返回失败"
        }
        is RingResult.Failed -> "$actionText Real_UploadSport 失败: ${result.message}"
        is RingResult.Timeout -> "$actionText Real_UploadSport 超时: ${result.timeoutMillis}ms"
        RingResult.Disconnected -> "$actionText Real_UploadSport 失败: 设备未连接"
        RingResult.Busy -> "$actionText Real_UploadSport 失败: 命令队列忙"
        RingResult.Cancelled -> "$actionText Real_UploadSport 已取消"
    }

    /**
     * Turns an AppError into short Chinese text for getDeviceInfo's failure line. Fixed cases map
     * to fixed text. Sdk, Network and Unknown use their message and fall back to a generic label
     * when it is null: AppError.Network with a null message shows 网络错误.
     */
    private fun errorMessage(error: AppError): String = when (error) {
        AppError.BluetoothDisabled -> "蓝牙未开启"
        AppError.PermissionDenied -> "权限被拒绝"
        AppError.DeviceNotFound -> "未找到设备"
        AppError.ConnectTimeout -> "连接超时"
        AppError.DeviceDisconnected -> "设备已断开"
        AppError.SyncInProgress -> "同步正在进行中"
        AppError.UnsupportedCapability -> "不支持的功能"
        AppError.NetworkUnavailable -> "网络不可用"
        AppError.SyncQueueFull -> "同步队列已满"
        is AppError.Sdk -> error.message ?: "SDK错误"
        is AppError.Network -> error.message ?: "网络错误"
        is AppError.Unknown -> error.throwable.message ?: "未知错误"
    }

    /**
     * Null when no user is signed in locally. runUnifiedSync turns that into 未登录, and the cloud
     * actions show 用户未登录.
     */
    internal suspend fun getCurrentUserId(): Long? {
        return userRepository.getCurrentUser()?.userId
    }

    /**
     * Never null. It returns "default" when there is no user, no app instance, no auto-connect
     * target, a null resolvedDeviceId, or any exception on the way. The returns inside try leave
     * the whole function, so syncs run under the id "default" instead of failing.
     */
    internal suspend fun getCurrentDeviceId(): String = try {
        val userId = getCurrentUserId() ?: return "default"
        val deviceRepo = RingApp.instance?.deviceRepository ?: return "default"
        deviceRepo.getAutoConnectTarget(userId)?.resolvedDeviceId ?: "default"
    } catch (e: Exception) {
        "default"
    }

    /**
     * Prefers the app's date provider, so the date checks here follow the app's own today. It
     * falls back to the system clock's LocalDate.now() when the instance or provider is absent.
     */
    private fun currentAppDate(): LocalDate {
        return RingApp.instance?.appDateProvider?.today()?.toLocalDate() ?: LocalDate.now()
    }

    /** Falls back to the day before the app date when the selected date key can't be parsed. */
    private fun selectedMockDate(): LocalDate {
        return runCatching {
            LocalDate.parse(_mockDataState.value.selectedDateKey, DATE_FORMATTER)
        }.getOrDefault(currentAppDate().minusDays(1))
    }

    /**
     * Returns the report date key first and the following day second; callers log and use the
     * second as the sleep-analysis date. For a selected day D the pair is (D, D+1). The default
     * argument is evaluated on each call, so it reflects the selection at that moment.
     */
    private fun aiAnalysisDateKeys(
        targetDate: LocalDate = selectedMockDate()
    ): Pair<String, String> = targetDate.format(DATE_FORMATTER) to targetDate.plusDays(1).format(DATE_FORMATTER)

    /**
     * Checks the sync preconditions in a fixed order: app instance, sync coordinator, signed-in
     * user, then the data persister. At the first failure it throws IllegalStateException with a
     * Chinese reason, which callers catch and toast. Only when all pass does it log, then hand
     * device id, user id and persister to syncBlock and return its SyncResult unchanged.
     */
    private suspend fun runUnifiedSync(
        label: String,
        syncBlock: suspend (
            deviceId: String,
            userId: Long,
            dataPersister: SyncDataPersister
        ) -> SyncResult
    ): SyncResult {
        val app = RingApp.getInstance()
            ?: throw IllegalStateException("应用未初始化")
        // ensureSyncCoordinatorInitialized must return true before getSyncCoordinator is used a
        // few steps later.
        if (!app.ensureSyncCoordinatorInitialized()) {
            throw IllegalStateException("同步协调器未初始化")
        }

        val userId = getCurrentUserId() ?: throw IllegalStateException("未登录")
        // Cannot fail, because getCurrentDeviceId falls back to "default". So the sync may run
        // against that id.
        val deviceId = getCurrentDeviceId()
        val dataPersister = app.getSyncCoordinator().dataPersister
            ?: throw IllegalStateException("数据持久化器未初始化")

        log("$label 使用统一同步入口: deviceId=$deviceId")
        return syncBlock(deviceId, userId, dataPersister)
    }

    /**
     * success is tested before skipped, so a result with both set is reported as completed.
     * Example: success with recordCount 42 after 1200 ms logs 同步完成: 1200ms, 42条 and toasts 同步成功，共
     * 42 条. A null error shows as skipped or unknown in the log, and as 已跳过 or 未知错误 in the toast.
     */
    private fun handleUnifiedResult(label: String, result: SyncResult, elapsedMs: Long) {
        log(
            when {
                result.success -> "$label 同步完成: ${elapsedMs}ms, ${result.recordCount}条"
                result.skipped -> "$label 同步跳过: ${elapsedMs}ms, reason=${result.error ?: "skipped"}"
                else -> "$label 同步失败: ${elapsedMs}ms, reason=${result.error ?: "unknown"}"
            }
        )
        _toastMessage.value = when {
            result.success -> "$label 同步成功，共 ${result.recordCount} 条"
            result.skipped -> "$label 同步未写入: ${result.error ?: "已跳过"}"
            else -> "$label 同步失败: ${result.error ?: "未知错误"}"
        }
    }

    /**
     * Follows the common sync shape with one extra step. After a successful sleep sync it asks the
     * app to schedule the daily health analysis, with the reason tag debug_sleep_sync_completed.
     */
    private fun syncSleep() {
        viewModelScope.launch {
            _syncState.value = _syncState.value.copy(isSyncingSleep = true)
            // The clock starts before runUnifiedSync, so the elapsed time includes the
            // precondition checks as well as the transfer.
            val syncStartTime = System.currentTimeMillis()
            try {
                log("开始同步睡眠数据...")
                val result = runUnifiedSync("睡眠") { deviceId, userId, dataPersister ->
                    syncSleepRecords(deviceId, userId, dataPersister)
                }

                val totalTime = System.currentTimeMillis() - syncStartTime
                handleUnifiedResult("睡眠", result, totalTime)

                // Skipped or failed results do not schedule the analysis, and a missing app
                // instance skips it without a message.
                if (result.success) {
                    RingApp.getInstance()?.scheduleDailyHealthAnalysisIfNeeded("debug_sleep_sync_completed")
                }

            } catch (e: Exception) {
                // The IllegalStateException preconditions from runUnifiedSync land here, and the
                // elapsed time until the failure is logged with them.
                val totalTime = System.currentTimeMillis() - syncStartTime
                log("睡眠同步异常: 总耗时=${totalTime}ms, ${e.message}")
                _toastMessage.value = "睡眠同步异常: ${e.message}"
            } finally {
                // finally clears the flag after success, failure or cancellation alike, so the
                // button never stays stuck in its busy state.
                _syncState.value = _syncState.value.copy(isSyncingSleep = false)
            }
        }
    }

    /**
     * Same shape as the sleep sync without the analysis step. syncStepsRecords also receives this
     * view model.
     */
    private fun syncSteps() {
        viewModelScope.launch {
            _syncState.value = _syncState.value.copy(isSyncingSteps = true)
            val syncStartTime = System.currentTimeMillis()
            try {
                log("开始同步步数数据...")
                val result = runUnifiedSync("步数") { deviceId, userId, dataPersister ->
                    syncStepsRecords(deviceId, userId, dataPersister, this@DebugViewModel)
                }
                val totalTime = System.currentTimeMillis() - syncStartTime

                handleUnifiedResult("步数", result, totalTime)

            } catch (e: Exception) {
                val totalTime = System.currentTimeMillis() - syncStartTime
                log("步数同步异常: 总耗时=${totalTime}ms, ${e.message}")
                _toastMessage.value = "步数同步异常: ${e.message}"
            } finally {
                _syncState.value = _syncState.value.copy(isSyncingSteps = false)
            }
        }
    }

    /**
     * The lambda parameters m, t and p are the device id, the user id and the persister, in
     * runUnifiedSync's order.
     */
    private fun syncHeartRate() {
        viewModelScope.launch {
            _syncState.value = _syncState.value.copy(isSyncingHeartRate = true)
            val syncStartTime = System.currentTimeMillis()
            try {
                log("开始同步心率数据...")
                val result = runUnifiedSync("心率") { m, t, p -> syncHeartRateRecords(m, t, p) }
                handleUnifiedResult("心率", result, System.currentTimeMillis() - syncStartTime)
            } catch (e: Exception) {
                val elapsed = System.currentTimeMillis() - syncStartTime
                log("心率同步异常: 总耗时=${elapsed}ms, ${e.message}")
                _toastMessage.value = "心率同步异常: ${e.message}"
            } finally {
                _syncState.value = _syncState.value.copy(isSyncingHeartRate = false)
            }
        }
    }

    /**
     * Heart-rate, blood-pressure, pressure and composite syncs differ only in label, flag and
     * helper. handleUnifiedResult produces all their messages.
     */
    private fun syncBloodPressure() {
        viewModelScope.launch {
            _syncState.value = _syncState.value.copy(isSyncingBloodPressure = true)
            val syncStartTime = System.currentTimeMillis()
            try {
                log("开始同步血压数据...")
                val result = runUnifiedSync("血压") { m, t, p -> syncBloodPressureResult(m, t, p) }
                handleUnifiedResult("血压", result, System.currentTimeMillis() - syncStartTime)
            } catch (e: Exception) {
                val elapsed = System.currentTimeMillis() - syncStartTime
                log("血压同步异常: 总耗时=${elapsed}ms, ${e.message}")
                _toastMessage.value = "血压同步异常: ${e.message}"
            } finally {
                _syncState.value = _syncState.value.copy(isSyncingBloodPressure = false)
            }
        }
    }

    /**
     * The 压力 label appears in the start log, the exception text and the handleUnifiedResult
     * messages, with isSyncingPressure as the flag.
     */
    private fun syncPressure() {
        viewModelScope.launch {
            _syncState.value = _syncState.value.copy(isSyncingPressure = true)
            val syncStartTime = System.currentTimeMillis()
            try {
                log("开始同步压力数据...")
                val result = runUnifiedSync("压力") { m, t, p -> syncPressureRecords(m, t, p) }
                handleUnifiedResult("压力", result, System.currentTimeMillis() - syncStartTime)
            } catch (e: Exception) {
                val elapsed = System.currentTimeMillis() - syncStartTime
                log("压力同步异常: 总耗时=${elapsed}ms, ${e.message}")
                _toastMessage.value = "压力同步异常: ${e.message}"
            } finally {
                _syncState.value = _syncState.value.copy(isSyncingPressure = false)
            }
        }
    }

    /**
     * The composite sync uses the label 组合数据 and the flag isSyncingComposite. syncCompositeResult
     * receives the same three arguments as the other helpers.
     */
    private fun syncComposite() {
        viewModelScope.launch {
            _syncState.value = _syncState.value.copy(isSyncingComposite = true)
            val syncStartTime = System.currentTimeMillis()
            try {
                log("开始同步组合数据...")
                val result = runUnifiedSync("组合数据") { m, t, p -> syncCompositeResult(m, t, p) }
                handleUnifiedResult("组合数据", result, System.currentTimeMillis() - syncStartTime)
            } catch (e: Exception) {
                val elapsed = System.currentTimeMillis() - syncStartTime
                log("组合数据同步异常: 总耗时=${elapsed}ms, ${e.message}")
                _toastMessage.value = "组合数据同步异常: ${e.message}"
            } finally {
                _syncState.value = _syncState.value.copy(isSyncingComposite = false)
            }
        }
    }

    // 清空睡眠数据
    private fun clearSleep() {
        // The clear handlers share one sequence. Raise the flag and log the start, delete on
        // Dispatchers.IO, then report success only if the helper returned without throwing. The
        // flag drops in finally either way.
        viewModelScope.launch {
            _clearState.value = _clearState.value.copy(isClearingSleep = true)
            log("开始清空睡眠数据...")

            // Any exception from the delete skips the success message and shows 清空…异常 with its
            // message instead.
            try {
                withContext(Dispatchers.IO) {
                    clearSleepData()
                }
                val msg = "睡眠数据已清空"
                log(msg)
                _toastMessage.value = msg
            } catch (e: Exception) {
                val msg = "清空睡眠数据异常: ${e.message}"
                log(msg)
                _toastMessage.value = msg
            } finally {
                _clearState.value = _clearState.value.copy(isClearingSleep = false)
            }
        }
    }

    // 清空步数数据
    private fun clearSteps() {
        // Same sequence for step data, with isClearingSteps as the flag.
        viewModelScope.launch {
            _clearState.value = _clearState.value.copy(isClearingSteps = true)
            log("开始清空步数数据...")

            try {
                withContext(Dispatchers.IO) {
                    clearStepsData()
                }
                val msg = "步数数据已清空"
                log(msg)
                _toastMessage.value = msg
            } catch (e: Exception) {
                val msg = "清空步数数据异常: ${e.message}"
                log(msg)
                _toastMessage.value = msg
            } finally {
                _clearState.value = _clearState.value.copy(isClearingSteps = false)
            }
        }
    }

    // 清空心率数据
    private fun clearHeartRate() {
        // Same sequence for heart-rate data, with isClearingHeartRate as the flag.
        viewModelScope.launch {
            _clearState.value = _clearState.value.copy(isClearingHeartRate = true)
            log("开始清空心率数据...")

            try {
                withContext(Dispatchers.IO) {
                    clearHeartRateData()
                }
                val msg = "心率数据已清空"
                log(msg)
                _toastMessage.value = msg
            } catch (e: Exception) {
                val msg = "清空心率数据异常: ${e.message}"
                log(msg)
                _toastMessage.value = msg
            } finally {
                _clearState.value = _clearState.value.copy(isClearingHeartRate = false)
            }
        }
    }

    // 清空血氧数据
    private fun clearBloodOxygen() {
        // Same sequence for blood-oxygen data, with isClearingBloodOxygen as the flag.
        viewModelScope.launch {
            _clearState.value = _clearState.value.copy(isClearingBloodOxygen = true)
            log("开始清空血氧数据...")

            try {
                withContext(Dispatchers.IO) {
                    clearBloodOxygenData()
                }
                val msg = "血氧数据已清空"
                log(msg)
                _toastMessage.value = msg
            } catch (e: Exception) {
                val msg = "清空血氧数据异常: ${e.message}"
                log(msg)
                _toastMessage.value = msg
            } finally {
                _clearState.value = _clearState.value.copy(isClearingBloodOxygen = false)
            }
        }
    }

    // 同步运动原始数据 (TODO: 需要实现运动原始数据同步功能)
    private fun syncSportRaw() {
        viewModelScope.launch {
            _syncState.value = _syncState.value.copy(isSyncingSportRaw = true)
            log("开始同步运动原始数据...")

            try {
                log("运动原始数据同步功能暂未实现")
                _toastMessage.value = "运动原始数据同步功能暂未实现"
            } catch (e: Exception) {
                val msg = "运动原始数据同步异常: ${e.message}"
                log(msg)
                _toastMessage.value = msg
            } finally {
                _syncState.value = _syncState.value.copy(isSyncingSportRaw = false)
            }
        }
    }

    /**
     * Same clear sequence, with the log and toast strings written inline instead of through a
     * shared msg value.
     */
    private fun clearBloodPressure() {
        viewModelScope.launch {
            _clearState.value = _clearState.value.copy(isClearingBloodPressure = true)
            log("开始清空血压数据...")
            try {
                withContext(Dispatchers.IO) {
                    clearBloodPressureData()
                }
                log("血压数据已清空")
                _toastMessage.value = "血压数据已清空"
            } catch (e: Exception) {
                log("清空血压数据异常: ${e.message}")
                _toastMessage.value = "清空血压数据异常: ${e.message}"
            } finally {
                _clearState.value = _clearState.value.copy(isClearingBloodPressure = false)
            }
        }
    }

    /**
     * The HRV clear follows the same sequence with isClearingHrv.
     */
    private fun clearHrv() {
        viewModelScope.launch {
            _clearState.value = _clearState.value.copy(isClearingHrv = true)
            log("开始清空HRV数据...")
            try {
                withContext(Dispatchers.IO) {
                    clearHrvData()
                }
                log("HRV数据已清空")
                _toastMessage.value = "HRV数据已清空"
            } catch (e: Exception) {
                log("清空HRV数据异常: ${e.message}")
                _toastMessage.value = "清空HRV数据异常: ${e.message}"
            } finally {
                _clearState.value = _clearState.value.copy(isClearingHrv = false)
            }
        }
    }

    /**
     * The temperature clear follows the same sequence with isClearingTemperature.
     */
    private fun clearTemperature() {
        viewModelScope.launch {
            _clearState.value = _clearState.value.copy(isClearingTemperature = true)
            log("开始清空温度数据...")
            try {
                withContext(Dispatchers.IO) {
                    clearTemperatureData()
                }
                log("温度数据已清空")
                _toastMessage.value = "温度数据已清空"
            } catch (e: Exception) {
                log("清空温度数据异常: ${e.message}")
                _toastMessage.value = "清空温度数据异常: ${e.message}"
            } finally {
                _clearState.value = _clearState.value.copy(isClearingTemperature = false)
            }
        }
    }

    /**
     * The pressure clear follows the same sequence with isClearingPressure.
     */
    private fun clearPressure() {
        viewModelScope.launch {
            _clearState.value = _clearState.value.copy(isClearingPressure = true)
            log("开始清空压力数据...")
            try {
                withContext(Dispatchers.IO) {
                    clearPressureData()
                }
                log("压力数据已清空")
                _toastMessage.value = "压力数据已清空"
            } catch (e: Exception) {
                log("清空压力数据异常: ${e.message}")
                _toastMessage.value = "清空压力数据异常: ${e.message}"
            } finally {
                _clearState.value = _clearState.value.copy(isClearingPressure = false)
            }
        }
    }

    /**
     * 清空血糖数据
     */
    private fun clearBloodSugar() {
        // The blood-sugar clear follows the same sequence with isClearingBloodSugar.
        viewModelScope.launch {
            _clearState.value = _clearState.value.copy(isClearingBloodSugar = true)
            log("开始清空血糖数据...")
            try {
                withContext(Dispatchers.IO) {
                    clearBloodSugarData()
                }
                log("血糖数据已清空")
                _toastMessage.value = "血糖数据已清空"
            } catch (e: Exception) {
                log("清空血糖数据异常: ${e.message}")
                _toastMessage.value = "清空血糖数据异常: ${e.message}"
            } finally {
                _clearState.value = _clearState.value.copy(isClearingBloodSugar = false)
            }
        }
    }

    /**
     * 回填旧血糖状态
     */
    private fun backfillBloodSugarStatus() {
        // backfillBloodSugarStatusCount returns the number of rows it updated. That number,
        // possibly 0, goes into both the log and the toast.
        viewModelScope.launch {
            _clearState.value = _clearState.value.copy(isBackfillingBloodSugarStatus = true)
            log("开始更新血糖状态...")
            try {
                val updated = withContext(Dispatchers.IO) {
                    backfillBloodSugarStatusCount()
                }
                log("血糖状态更新完成: $updated 条")
                _toastMessage.value = "血糖状态已更新: $updated 条"
            } catch (e: Exception) {
                log("更新血糖状态异常: ${e.message}")
                _toastMessage.value = "更新血糖状态异常: ${e.message}"
            } finally {
                _clearState.value = _clearState.value.copy(isBackfillingBloodSugarStatus = false)
            }
        }
    }

    /**
     * 重新补算血糖日总结
     */
    private fun rebuildBloodSugarSummary() {
        // countRebuiltBloodSugarSummaries receives this view model and returns how many daily
        // summaries were rebuilt. The flag lives in ClearState beside the clear flags.
        viewModelScope.launch {
            _clearState.value = _clearState.value.copy(isRebuildingBloodSugarSummary = true)
            log("开始重算血糖日汇总...")
            try {
                val count = withContext(Dispatchers.IO) {
                    countRebuiltBloodSugarSummaries(this@DebugViewModel)
                }
                log("血糖日汇总重算完成: $count 条")
                _toastMessage.value = "血糖日汇总已重算: $count 条"
            } catch (e: Exception) {
                log("重算血糖日汇总异常: ${e.message}")
                _toastMessage.value = "重算血糖日汇总异常: ${e.message}"
            } finally {
                _clearState.value = _clearState.value.copy(isRebuildingBloodSugarSummary = false)
            }
        }
    }

    /**
     * 清除指定日期（默认昨日）的 AI 报告与睡眠分析
     */
    private fun clearYesterdayAiAnalysis() {
        viewModelScope.launch {
            _clearState.value = _clearState.value.copy(isClearingYesterdayAiAnalysis = true)
            // Both keys come from the selected mock date, or the day before the app date if the
            // key cannot be parsed. They are computed before try, so selecting day D removes D's
            // report and the sleep analysis keyed by D+1.
            val (reportDate, sleepDate) = aiAnalysisDateKeys()
            log("开始清除指定日期AI分析: 报告日期=$reportDate, 睡眠分析日期=$sleepDate")
            try {
                // The helper returns the two deletion counts in the same order as the keys it was
                // given.
                val (reportDeleted, sleepDeleted) = withContext(Dispatchers.IO) {
                    deleteYesterdayAiAnalysis(reportDate, sleepDate)
                }
                val message = "指定日期AI分析已清除: $reportDate 删除 $reportDeleted 条，$sleepDate 睡眠日期删除 $sleepDeleted 条"
                log(message)
                _toastMessage.value = message
            } catch (e: Exception) {
                log("清除昨日AI分析异常: ${e.message}")
                _toastMessage.value = "清除昨日AI分析异常: ${e.message}"
            } finally {
                _clearState.value = _clearState.value.copy(isClearingYesterdayAiAnalysis = false)
            }
        }
    }

    // ==================== State ====================

    private fun regenerateAiAnalysis() {
        // Regenerates the AI analysis for the selected mock date. The result lists updated and
        // skipped metrics, and the toast tells whether a health summary was produced.
        viewModelScope.launch {
            _clearState.value = _clearState.value.copy(isRegeneratingAiAnalysis = true)
            val targetDate = selectedMockDate()
            val (analysisDate, sleepAnalysisDate) = aiAnalysisDateKeys(targetDate)
            log("开始重新生成AI分析: 报告日期=$analysisDate, 睡眠分析日期=$sleepAnalysisDate")
            try {
                // Only dates strictly before the app date pass. Otherwise require throws
                // IllegalArgumentException, which the catch below reports. Example: selecting the
                // app date toasts 重新生成AI分析异常: AI报告只能生成今天之前的日期.
                require(targetDate.isBefore(currentAppDate())) { "AI报告只能生成今天之前的日期" }

                val analysisResult = withContext(Dispatchers.IO) {
                    // Receives this view model, the report key and the parsed date, and returns
                    // the analysis date with its updated and skipped metrics.
                    regenerateAiAnalysisResult(this@DebugViewModel, analysisDate, targetDate)
                }
                // Null when no log file is active, in which case the path entry is left out.
                val detailedLogPath = AppLogger.getLogFilePath()
                log("AI分析重新生成完成: date=${analysisResult.analysisDate}, updated=${analysisResult.updatedMetrics}, skipped=${analysisResult.skippedMetrics}")
                if (detailedLogPath != null) {
                    log("详细AI分析过程已写入日志文件: $detailedLogPath")
                }
                // The success toast appears only when health_summary was among the updated
                // metrics. Otherwise the date counts as having no data, and the user is asked to
                // generate mock data first.
                _toastMessage.value = if ("health_summary" in analysisResult.updatedMetrics) {
                    "AI分析重新生成完成"
                } else {
                    log("所选日期未生成健康总评，请先生成模拟健康数据")
                    "所选日期没有可分析数据，请先生成模拟健康数据"
                }
            } catch (t: Throwable) {
                // Throwable is caught, not only Exception, so Errors during regeneration are also
                // reported. The stack goes to AppLogger.e, and the class name goes into the
                // on-screen log.
                AppLogger.e(message = "[Debug] 重新生成AI分析异常", throwable = t)
                log("重新生成AI分析异常: ${t::class.simpleName}: ${t.message}")
                _toastMessage.value = "重新生成AI分析异常: ${t.message}"
            } finally {
                _clearState.value = _clearState.value.copy(isRegeneratingAiAnalysis = false)
            }
        }
    }

    /**
     * Synchronous. It allows the app date itself but no later day, and sets no lower limit.
     * Example, with app date T: moving +1 from T-1 selects T, while moving +1 from T leaves the
     * key as is and toasts 只能选择今天及过去日期.
     */
    private fun shiftMockDate(days: Long) {
        // Same fallback as selectedMockDate: an unparsable key counts as the day before the app
        // date before the shift is applied.
        val current = runCatching {
            LocalDate.parse(_mockDataState.value.selectedDateKey, DATE_FORMATTER)
        }.getOrDefault(currentAppDate().minusDays(1))
        val next = current.plusDays(days)
        if (next.isAfter(currentAppDate())) {
            _toastMessage.value = "只能选择今天及过去日期"
            return
        }
        _mockDataState.value = _mockDataState.value.copy(
            selectedDateKey = next.format(DATE_FORMATTER)
        )
    }

    private fun generateMockHealthData() {
        viewModelScope.launch {
            // Re-entry guard. The check and the flag set below run on the main thread with no
            // suspension between them, so a second tap during generation returns at once.
            if (_mockDataState.value.isGeneratingHealthData) return@launch
            // The raw key string is passed on unparsed, and generateMockHealthDataResult
            // interprets it.
            val targetDate = _mockDataState.value.selectedDateKey
            _mockDataState.value = _mockDataState.value.copy(isGeneratingHealthData = true)
            log("开始生成模拟健康数据: date=$targetDate")
            try {
                val result = withContext(Dispatchers.IO) {
                    generateMockHealthDataResult(targetDate)
                }
                // One summary entry lists every generated count, plus the sampling interval and
                // the auto-measure setting the result reports.
                log(
                    "模拟健康数据生成完成: reportDate=${result.targetDateKey}, sleepDate=${result.sleepDateKey}, " +
                        "sleep=${result.sleepSessionCount}, hr=${result.heartRateCount}, spo2=${result.bloodOxygenCount}, " +
                        "bp=${result.bloodPressureCount}, temp=${result.temperatureCount}, bloodSugar=${result.bloodSugarCount}, " +
                        "hrv=${result.hrvCount}, pressure=${result.pressureCount}, " +
                        "activity=${result.activityRecordCount}, interval=${result.measureIntervalMinutes}分钟, " +
                        "autoMeasure=${result.autoMeasureEnabled}"
                )
                // The detailed snapshot is written after the summary entry, again on
                // Dispatchers.IO.
                withContext(Dispatchers.IO) {
                    logMockHealthDataSnapshot(result)
                }
                // The helper marks the today case by mapping the key all to today_data_no_ai. Data
                // is then generated up to the current time, and no AI report is made for today.
                if (result.aiSkippedMetrics["all"] == "today_data_no_ai") {
                    log("今日模拟数据已生成到当前时间；AI报告按业务规则不生成今日报告")
                    _toastMessage.value = "今日模拟健康数据已生成"
                } else {
                    log("模拟AI报告生成完成: updated=${result.aiUpdatedMetrics}, skipped=${result.aiSkippedMetrics}")
                    _toastMessage.value = "模拟健康数据和AI报告已生成"
                }
            } catch (t: Throwable) {
                // Any Throwable ends here with the stack sent to AppLogger.e. finally then clears
                // isGeneratingHealthData, so the guard above lets the next tap through.
                AppLogger.e(message = "[Debug] 生成模拟健康数据异常", throwable = t)
                log("生成模拟健康数据异常: ${t::class.simpleName}: ${t.message}")
                _toastMessage.value = "生成失败: ${t.message}"
            } finally {
                _mockDataState.value = _mockDataState.value.copy(isGeneratingHealthData = false)
            }
        }
    }

    /**
     * Strips every non-digit, parses what remains, and accepts only positive values, defaulting to
     * 30. Examples: 15分钟 gives 15, 1.5 becomes 15, 0 gives 30, abc gives 30, and a digit run too
     * long for an Int fails toIntOrNull and gives 30.
     */
    internal fun parseMeasureIntervalMinutes(value: String): Int =
        value.replace(Regex("[^0-9]"), "").toIntOrNull()?.takeIf { it > 0 } ?: 30

    /**
     * For each date in list order, reads that user's stored analysis rows and formats each with
     * dailyAnalysisSummary inside brackets. The count and records go both to the on-screen log and
     * to AppLogger under the DebugViewModel tag, one query per date.
     */
    internal suspend fun logDebugAiAnalysisSnapshot(userId: String, dates: List<String>) {
        dates.forEach { date ->
            val rows = db.dailyAnalysisDao().getAnalysisByDate(userId, date)
            val summary = rows
                .joinToString(prefix = "[", postfix = "]") { dailyAnalysisSummary(it) }
                .ifBlank { "empty" }
            log("调试AI报告DB快照: date=$date, count=${rows.size}, records=$summary")
            AppLogger.d("DebugViewModel", "debug AI analysis snapshot: user=$userId, date=$date, count=${rows.size}, records=$summary")
        }
    }

    /**
     * 检测设备功能支持
     */
    private fun checkCapability() {
        // Runs the capability query on Dispatchers.IO. The completion toast depends only on the
        // call not throwing.
        viewModelScope.launch {
            _isCheckingCapability.value = true
            log("开始检测设备功能...")

            try {
                withContext(Dispatchers.IO) {
                    checkCapabilityResult()
                }
                log("设备功能检测完成")
                _toastMessage.value = "设备功能检测完成"
            } catch (e: Exception) {
                log("设备功能检测异常: ${e.message}")
                _toastMessage.value = "设备功能检测异常: ${e.message}"
            } finally {
                _isCheckingCapability.value = false
            }
        }
    }

    /**
     * 获取设备用户配置
     */
    private fun getUserConfig() {
        // Clears the previous text, fetches the user configuration on Dispatchers.IO, and formats
        // it line by line. Failures other than RingResult.Failed print the result's own toString.
        viewModelScope.launch {
            _isGettingUserConfig.value = true
            _userConfigResult.value = null

            log("开始获取设备用户配置...")

            try {
                val result = withContext(Dispatchers.IO) {
                    userConfigResult()
                }

                val text = buildString {
                    appendLine("=== 设备用户配置 ===")
                    when (result) {
                        is RingResult.Success -> {
                            // The payload is cast to HashMap. Any other type throws
                            // ClassCastException, which the outer catch turns into a 获取失败 toast
                            // while the result text stays null.
                            val raw = result.data as HashMap<*, *>
                            // 配置可能嵌套在 "data" 键下，否则直接使用根层
                            val nested = raw.entries.firstOrNull { it.key?.toString() == "data" }?.value as? Map<*, *>
                            // Example: {data={stepTarget=8000}} reads stepTarget from the inner
                            // map, while {stepTarget=8000} reads it from the root. A data entry
                            // that is not a Map is ignored, and the root is used.
                            val conf = nested ?: raw

                            appendLine("原始数据: $raw")
                            appendLine("解析层级: ${if (nested != null) "data 内层" else "根层"}")
                            appendLine("键列表: ${conf.keys}")
                            appendLine("")
                            // Each displayInt call shows the value with its unit, or the raw value
                            // when parsing fails. stepTarget 8000 shows 8000 步, and a missing key
                            // shows 解析失败 (raw=null).
                            appendLine("步数目标: ${conf.displayInt("stepTarget", " 步")}")
                            appendLine("卡路里目标: ${conf.displayInt("calorTarget", " kcal")}")
                            appendLine("距离目标: ${conf.displayInt("distanceTarget", " m")}")
                            appendLine("睡眠目标: ${conf.displayInt("sleepTarget", " 小时")}")
                            appendLine("身高: ${conf.displayInt("userHeight", " cm")}")
                            appendLine("体重: ${conf.displayInt("userWeight", " kg")}")
                            // Only 0 and 1 are mapped. Any other value, including null from a
                            // missing or unparsable key, shows the raw value instead.
                            val sex = conf.intValue("userSex")
                            val sexStr = when (sex) {
                                0 -> "男"; 1 -> "女"
                                else -> "解析失败 (raw=${conf.rawValue("userSex")})"
                            }
                            appendLine("性别: $sexStr")
                            appendLine("年龄: ${conf.displayInt("userAge", " 岁")}")
                            // A two-way mapping: 0 is 左手, and every other value, including null
                            // from a missing key, shows 右手.
                            val handStr = when (conf.intValue("heartHand")) { 0 -> "左手"; else -> "右手" }
                            appendLine("左右手: $handStr")
                            // Read under the key heartMonitorTye as it stands. 0 shows 手动, and any
                            // other value, null included, shows 自动.
                            val hrModeStr = when (conf.intValue("heartMonitorTye")) { 0 -> "手动"; else -> "自动" }
                            appendLine("心率监测模式: $hrModeStr")
                            appendLine("监测间隔: ${conf.displayInt("heartMonitorInterval", " 分钟")}")
                            // The four unit fields print the bare integer with no label mapping.
                            appendLine("距离单位: ${conf.displayInt("distanceUnit")}")
                            appendLine("体重单位: ${conf.displayInt("weightUnit")}")
                            appendLine("温度单位: ${conf.displayInt("tempUnit")}")
                            appendLine("时间单位: ${conf.displayInt("timeUnit")}")
                        }
                        is RingResult.Failed -> appendLine("获取失败: ${result.message}")
                        else -> appendLine("获取失败: $result")
                    }
                }.trimEnd()

                // The text is stored only after a result arrived and was formatted. An exception
                // leaves it null from the reset at the start.
                _userConfigResult.value = text
                log("获取设备用户配置完成")
                _toastMessage.value = "获取设备用户配置完成"
            } catch (e: Exception) {
                log("获取设备用户配置异常: ${e.message}")
                _toastMessage.value = "获取失败: ${e.message}"
            } finally {
                _isGettingUserConfig.value = false
            }
        }
    }

    /**
     * 从 Map 中安全提取字段值（兼容 string keys 和 object keys）
     */
    private fun Map<*, *>.rawValue(key: String): Any? =
        entries.firstOrNull { it.key?.toString() == key }?.value

    /**
     * 安全提取 Int 字段（兼容 Number / String 类型）
     */
    private fun Map<*, *>.intValue(key: String): Int? = when (val v = rawValue(key)) {
        is Number -> v.toInt()
        is String -> v.trim().toIntOrNull()
        // In intValue, numbers are truncated by toInt (72.9 gives 72) and strings are trimmed
        // first (" 170 " gives 170). A missing key gives null, and other types are parsed from
        // their toString.
        null -> null
        else -> v.toString().trim().toIntOrNull()
    }

    /**
     * 格式化整数字段，解析失败时显示 raw 值
     */
    private fun Map<*, *>.displayInt(key: String, suffix: String = ""): String =
        intValue(key)?.let { "$it$suffix" } ?: "解析失败 (raw=${rawValue(key)})"

    // ==================== 血压校准值 ====================

    private fun getBpCalibration() {
        // Clears the old text, fetches the blood-pressure calibration on Dispatchers.IO, and
        // prints the raw map, its keys and four named entries.
        viewModelScope.launch {
            _isGettingBpCalibration.value = true
            _bpCalibrationResult.value = null
            log("开始获取血压校准值...")

            try {
                val result = withContext(Dispatchers.IO) {
                    bpCalibrationResult()
                }

                val sb = StringBuilder()
                sb.appendLine("=== 血压校准值 ===")
                when (result) {
                    is RingResult.Success -> {
                        // A Success carrying null throws IllegalStateException with 无数据. The catch
                        // toasts it as 获取失败: 无数据, and the text stays null.
                        val map = checkNotNull(result.data) { "无数据" }
                        sb.appendLine("原始数据: $map")
                        sb.appendLine("键列表: ${map.keys}")
                        sb.appendLine()
                        // Missing keys print null. The bloodSBP/bloodDBP entries and the SBP/DBP
                        // entries are printed side by side.
                        sb.appendLine("收缩压(SBP): ${map["bloodSBP"]}")
                        sb.appendLine("舒张压(DBP): ${map["bloodDBP"]}")
                        sb.appendLine("收缩压原始: ${map["SBP"]}")
                        sb.appendLine("舒张压原始: ${map["DBP"]}")
                    }
                    is RingResult.Failed -> sb.appendLine("获取失败: ${result.message}")
                    else -> sb.appendLine("获取失败: $result")
                }
                _bpCalibrationResult.value = sb.toString().trimEnd()
                log("获取血压校准值完成")
                _toastMessage.value = "获取血压校准值完成"
            } catch (e: Exception) {
                log("获取血压校准值异常: ${e.message}")
                _toastMessage.value = "获取失败: ${e.message}"
            } finally {
                _isGettingBpCalibration.value = false
            }
        }
    }

    // ==================== 设备信息 ====================

    private fun getDeviceInfo() {
        // Unlike the other queries, the device-info call returns the core Result type, so failure
        // text comes from errorMessage rather than a RingResult message.
        viewModelScope.launch {
            _isGettingDeviceInfo.value = true
            _deviceInfoResult.value = null
            log("开始获取设备信息...")

            try {
                // The when below covers only Success and Failure, the two cases this Result type
                // offers here.
                val result = withContext(Dispatchers.IO) { deviceInfoResult() }

                val sb = StringBuilder()
                sb.appendLine("=== 设备信息 ===")
                when (result) {
                    is Result.Success -> {
                        val info = result.data
                        sb.appendLine("原始数据: $info")
                        sb.appendLine()
                        sb.appendLine("=== 解析后 ===")
                        // Optional fields show 未知 when null, so a missing battery level prints 电量:
                        // 未知%. deviceId and mac are printed as they are.
                        sb.appendLine("电量: ${info.batteryLevel ?: "未知"}%")
                        sb.appendLine("固件版本: ${info.firmwareVersion ?: "未知"}")
                        sb.appendLine("硬件版本: ${info.hardwareVersion ?: "未知"}")
                        sb.appendLine("型号: ${info.model ?: "未知"}")
                        sb.appendLine("设备名称: ${info.name ?: "未知"}")
                        sb.appendLine("序列号: ${info.serialNumber ?: "未知"}")
                        sb.appendLine("SDK设备ID: ${info.sdkDeviceId ?: "未知"}")
                        sb.appendLine("deviceId: ${info.deviceId}")
                        sb.appendLine("mac: ${info.mac}")
                    }
                    is Result.Failure -> sb.appendLine("获取失败: ${errorMessage(result.error)}")
                }
                _deviceInfoResult.value = sb.toString().trimEnd()
                log("获取设备信息完成")
                _toastMessage.value = "获取设备信息完成"
            } catch (e: Exception) {
                log("获取设备信息异常: ${e.message}")
                _toastMessage.value = "获取失败: ${e.message}"
            } finally {
                _isGettingDeviceInfo.value = false
            }
        }
    }

    // ==================== 实时数据获取 ====================

    private fun getNowStep() {
        // Clears the old text, asks the ring for its current totals on Dispatchers.IO, and formats
        // the answer with the raw map for comparison.
        viewModelScope.launch {
            _isGettingNowStep.value = true
            _nowStepResult.value = null
            log("开始获取手环当前步数...")
            try {
                val result = withContext(Dispatchers.IO) {
                    nowStepResult()
                }

                val sb = StringBuilder()
                sb.appendLine("=== 手环当前步数 ===")
                when (result) {
                    is RingResult.Success -> {
                        // A Success carrying null throws 无数据 into the catch below, and the text
                        // stays null.
                        val data = checkNotNull(result.data) { "无数据" }
                        val typeName = data.dataType ?: "未知"
                        // Example: dataType 10 prints 10 (0xa). A null type prints 未知 in both
                        // places.
                        val typeHex = data.dataType?.let { "0x${Integer.toHexString(it)}" } ?: "未知"
                        sb.appendLine("dataType: $typeName ($typeHex)")
                        sb.appendLine("总步数: ${data.nowStep ?: "解析失败"}")
                        sb.appendLine("总卡路里: ${data.nowCalorie ?: "解析失败"} kcal")
                        sb.appendLine("总距离: ${data.nowDistance ?: "解析失败"} m")
                        // 1 and 0 are mapped, null is 未知, and any other code appears in brackets:
                        // 2 gives 未知(2).
                        val supportText = when (data.supportOk) {
                            1 -> "支持"
                            0 -> "不支持"
                            null -> "未知"
                            else -> "未知(${data.supportOk})"
                        }
                        sb.appendLine("是否支持实时数据: $supportText")
                        sb.appendLine("原始数据: ${data.raw}")
                        sb.appendLine("键列表: ${data.raw.keys}")
                    }

                    is RingResult.Failed -> sb.appendLine("获取失败: ${result.message}")
                    // Every non-success RingResult variant has its own failure line here, matching
                    // the six cases realUploadSportResultText handles.
                    RingResult.Disconnected -> sb.appendLine("获取失败: 设备未连接")

                    RingResult.Busy -> sb.appendLine("获取失败: 命令队列忙")

                    RingResult.Cancelled -> sb.appendLine("获取失败: 命令已取消")

                    is RingResult.Timeout -> sb.appendLine("获取失败: 超时 ${result.timeoutMillis}ms")
                }
                _nowStepResult.value = sb.toString().trimEnd()

                log("获取手环当前步数完成")
                _toastMessage.value = "获取当前步数完成"
            } catch (e: Exception) {
                log("获取手环当前步数异常: ${e.message}")
                _toastMessage.value = "获取失败: ${e.message}"
            } finally {
                _isGettingNowStep.value = false
            }
        }
    }

    // ==================== 云指令查询 ====================

    // Debug 页面云账号登录确认
    private suspend fun ensureLoggedIn(): Boolean {
        // Three gates in order: cloud auth present, local user present, then a guest session from
        // ensureGuestSession. A failing gate sets a toast and a [Cloud] log line and returns
        // false, and callers simply return. Callers raise their busy flags only after this returns
        // true.
        val authRepo = cloudAuthRepository
        if (authRepo == null) {
            _toastMessage.value = "云认证未初始化"
            log("[Cloud] 云认证未初始化")
            return false
        }

        val user = userRepository.getCurrentUser()
        if (user == null) {
            _toastMessage.value = "本地用户未登录"
            log("[Cloud] 本地用户未登录")
            return false
        }

        val result = authRepo.ensureGuestSession(user)
        // A failed guest session uses the exception's message, or 登录失败 when it has none.
        if (result.isFailure) {
            val errorMsg = result.exceptionOrNull()?.message ?: "登录失败"
            _toastMessage.value = "登录失败: $errorMsg"
            log("[Cloud] 登录失败: $errorMsg")
            return false
        }

        // accountType is only logged. A successful result holding null would print null.
        val cloudSession = result.getOrNull()
        log("[Cloud] 登录成功, accountType=${cloudSession?.accountType}")
        return true
    }

    // ========== 状态 ==========

    private fun cloudBindDevice() {
        // Binds the auto-connect device to the cloud account and stores the returned server id,
        // then refreshes the stats panel.
        viewModelScope.launch {
            val deviceRepo = cloudDeviceRepository
            if (deviceRepo == null) {
                _toastMessage.value = "云同步未初始化"
                log("云同步未初始化")
                return@launch
            }
            if (!ensureLoggedIn()) return@launch
            // The flag rises only after both gates pass. Every return below sits inside try, so
            // finally still lowers it.
            _cloudState.value = _cloudState.value.copy(isBindingDevice = true)
            log("[Cloud] 开始绑定设备...")
            try {
                val userId = getCurrentUserId()
                if (userId == null) {
                    _toastMessage.value = "用户未登录"
                    log("[Cloud] 用户未登录")
                    return@launch
                }
                val deviceRepository = RingApp.getInstance()?.deviceRepository
                if (deviceRepository == null) {
                    // This early return sets a toast without writing a log entry.
                    _toastMessage.value = "App实例为空"
                    return@launch
                }
                val device = deviceRepository.getAutoConnectTarget(userId)
                if (device == null) {
                    _toastMessage.value = "未找到已绑定设备"
                    log("[Cloud] 未找到已绑定设备")
                    return@launch
                }
                log("[Cloud] 设备: ${device.deviceId}, mac=${device.macAddress}")
                // Binds the local auto-connect device record. On success the returned
                // serverDeviceId goes into the cloud state.
                val result = deviceRepo.bindDevice(device)
                if (result.isSuccess) {
                    val data = result.getOrNull()
                    _cloudState.value = _cloudState.value.copy(
                        serverDeviceId = data?.serverDeviceId
                    )
                    _toastMessage.value = "设备绑定成功"
                    log("[Cloud] 设备绑定成功, serverDeviceId=${data?.serverDeviceId}")
                    // The refresh reads serverDeviceId again from the device repository. The state
                    // then holds whatever the repository stored, replacing the value just
                    // received.
                    cloudRefreshStatsInternal()
                } else {
                    val err = result.exceptionOrNull()?.message ?: "未知错误"
                    _toastMessage.value = "绑定失败: $err"
                    log("[Cloud] 设备绑定失败: $err")
                }
            } catch (e: Exception) {
                _toastMessage.value = "绑定异常: ${e.message}"
                log("[Cloud] 设备绑定异常: ${e.message}")
            } finally {
                _cloudState.value = _cloudState.value.copy(isBindingDevice = false)
            }
        }
    }

    private fun cloudUpdateProfile() {
        viewModelScope.launch {
            val profileRepo = cloudProfileRepository
            if (profileRepo == null) {
                _toastMessage.value = "云同步未初始化"
                log("[Cloud] 云同步未初始化")
                return@launch
            }
            if (!ensureLoggedIn()) return@launch
            _cloudState.value = _cloudState.value.copy(isUpdatingProfile = true)
            log("[Cloud] 开始上传用户资料...")
            try {
                // The user is read again after ensureLoggedIn read it. If the user signs out in
                // between, the upload ends with 用户未登录.
                val user = userRepository.getCurrentUser()
                if (user == null) {
                    _toastMessage.value = "用户未登录"
                    log("[Cloud] 用户未登录")
                    return@launch
                }
                val result = profileRepo.updateProfile(user)
                if (result.isSuccess) {
                    _toastMessage.value = "资料上传成功"
                    log("[Cloud] 用户资料上传成功")
                } else {
                    val err = result.exceptionOrNull()?.message ?: "未知错误"
                    _toastMessage.value = "上传失败: $err"
                    log("[Cloud] 用户资料上传失败: $err")
                }
            } catch (e: Exception) {
                _toastMessage.value = "上传异常: ${e.message}"
                log("[Cloud] 用户资料上传异常: ${e.message}")
            } finally {
                _cloudState.value = _cloudState.value.copy(isUpdatingProfile = false)
            }
        }
    }

    // === 云同步测试 ===

    private fun cloudUpdateAppState() {
        viewModelScope.launch {
            // cloudProfileRepository is a private val, so this null check smart-casts it for the
            // calls further down.
            if (cloudProfileRepository == null) {
                _toastMessage.value = "云同步未初始化"
                log("[Cloud] 云同步未初始化")
                return@launch
            }
            
            if (!ensureLoggedIn()) return@launch
            
            _cloudState.value = _cloudState.value.copy(isUpdatingAppState = true)
            log("[Cloud] 开始上传引导状态...")
            
            try {
                // 1. 上传应用状态
                val appStateUpdate = com.oblafen.ring.data.cloud.AppStateUpdate(
                    onboardingCompleted = appStateRepository.isOnboardingCompleted,
                    userInfoSetupCompleted = appStateRepository.isUserInfoSetupCompleted,
                    deviceBindingCompleted = appStateRepository.isDeviceBindingCompleted,
                    updatedAt = System.currentTimeMillis()
                )
                // Sends the snapshot built just above: the three onboarding flags read from
                // appStateRepository at that moment, stamped with the current time in millis.
                val appStateResult = cloudProfileRepository.updateAppState(appStateUpdate)
                
                if (appStateResult.isSuccess) {
                    _toastMessage.value = "引导状态上传成功"
                    log("[Cloud] 引导状态上传成功")
                } else {
                    val error = appStateResult.exceptionOrNull()?.message ?: "未知错误"
                    _toastMessage.value = "上传失败: $error"
                    log("[Cloud] 引导状态上传失败: $error")
                }
                
            } catch (e: Exception) {
                _toastMessage.value = "上传异常: ${e.message}"
                log("[Cloud] 引导状态上传异常: ${e.message}")
            } finally {
                _cloudState.value = _cloudState.value.copy(isUpdatingAppState = false)
            }
        }
    }

    /**
     * 上传健康设置到云端
     * 将当前的步数目标、睡眠目标、测量间隔等配置上传到服务器
     */
    private fun cloudUpdateHealthSettings() {
        viewModelScope.launch {
            if (cloudProfileRepository == null) {
                _toastMessage.value = "云同步未初始化"
                log("[Cloud] 云同步未初始化")
                return@launch
            }
            
            if (!ensureLoggedIn()) return@launch
            
            _cloudState.value = _cloudState.value.copy(isUpdatingHealthSettings = true)
            log("[Cloud] 开始上传健康设置...")
            
            try {
                val app = RingApp.getInstance()
                if (app == null) {
                    _toastMessage.value = "App实例为空"
                    return@launch
                }
                
                val userId = getCurrentUserId()
                // With no user or no auto-connect device, serverDeviceId stays null, and the
                // health settings are still built and uploaded with it.
                val boundDevice = if (userId != null) app.deviceRepository.getAutoConnectTarget(userId) else null
                val serverDeviceId = boundDevice?.serverDeviceId
                
                // The saved settings in the server's units (CloudProfileRepository.healthSettingsUpdate).
                val healthUpdate = cloudProfileRepository.healthSettingsUpdate(serverDeviceId, System.currentTimeMillis())
                
                val healthResult = cloudProfileRepository.updateHealthSettings(healthUpdate)
                if (healthResult.isSuccess) {
                    _toastMessage.value = "健康设置上传成功"
                    log("[Cloud] 健康设置上传成功")
                } else {
                    val error = healthResult.exceptionOrNull()?.message ?: "未知错误"
                    _toastMessage.value = "上传失败: $error"
                    log("[Cloud] 健康设置上传失败: $error")
                }
                
            } catch (e: Exception) {
                _toastMessage.value = "上传异常: ${e.message}"
                log("[Cloud] 健康设置上传异常: ${e.message}")
            } finally {
                _cloudState.value = _cloudState.value.copy(isUpdatingHealthSettings = false)
            }
        }
    }

    /**
     * 刷新云端统计
     */
    private fun cloudRefreshStats() {
        viewModelScope.launch {
            cloudRefreshStatsInternal()
        }
    }

    /**
     * Collects three values for the cloud panel: outbox rows whose state is 0, pending batches
     * from countPendingCloudBatches, and the auto-connect device's serverDeviceId. An exception is
     * only logged, and the previous values stay on screen. It runs after a bind and in every
     * upload's finally, so counts update even after a failed upload.
     */
    private suspend fun cloudRefreshStatsInternal() {
        try {
            val outbox = withContext(Dispatchers.IO) { db.cloudOutboxDao().countByState(0) }
            val batch = withContext(Dispatchers.IO) { countPendingCloudBatches() }
            val userId = getCurrentUserId()
            // Null when there is no user, no app instance or no auto-connect device.
            val serverDeviceId = userId?.let {
                RingApp.getInstance()?.deviceRepository?.getAutoConnectTarget(it)?.serverDeviceId
            }
            _cloudState.value = _cloudState.value.copy(
                outboxPendingCount = outbox,
                batchPendingCount = batch,
                serverDeviceId = serverDeviceId
            )
            log("[Cloud] 统计刷新: outbox=$outbox, batch=$batch, serverDeviceId=$serverDeviceId")
        } catch (e: Exception) {
            log("[Cloud] 统计刷新异常: ${e.message}")
        }
    }

    private fun cloudSportDbSelfTest() {
        viewModelScope.launch {
            // The previous result is cleared in the same update that raises the flag, so old text
            // never sits beside the running test.
            _cloudState.value = _cloudState.value.copy(
                isRunningSportDbSelfTest = true,
                sportDbSelfTestResult = null
            )
            try {
                val result = withContext(Dispatchers.IO) { cloudSportDbSelfTestResult() }
                _cloudState.value = _cloudState.value.copy(sportDbSelfTestResult = result)
                _toastMessage.value = "运动上传 DB 自检通过"
                log("[Cloud] $result")
            } catch (t: Throwable) {
                // Catching Throwable records failures of any kind. A null message falls back to
                // the exception's simple class name.
                val result = "Sport cloud DAO self-test FAILED: ${t.message ?: t::class.java.simpleName}"
                _cloudState.value = _cloudState.value.copy(sportDbSelfTestResult = result)
                _toastMessage.value = "运动上传 DB 自检失败"
                log("[Cloud] $result")
            } finally {
                _cloudState.value = _cloudState.value.copy(isRunningSportDbSelfTest = false)
            }
        }
    }

    private fun cloudResetSyncState() {
        viewModelScope.launch {
            _cloudState.value = _cloudState.value.copy(isResettingCloudState = true)
            log("[Cloud] 开始重置本地云同步状态...")
            try {
                // Logout runs first. A failed logout, or a missing auth repository, is only
                // logged, and the local reset continues.
                val logoutResult = cloudAuthRepository?.logout()
                if (logoutResult != null && logoutResult.isFailure) {
                    log("[Cloud] 清除云登录异常: ${logoutResult.exceptionOrNull()?.message}")
                } else if (logoutResult == null) {
                    log("[Cloud] 云认证未初始化，跳过登录状态清理")
                }

                // resetCloudSyncState runs on Dispatchers.IO and returns which device was reset
                // and whether it had a server id.
                val info = withContext(Dispatchers.IO) { resetCloudSyncState() }
                // The counters and serverDeviceId are zeroed directly rather than counted again
                // from the database.
                _cloudState.value = _cloudState.value.copy(
                    outboxPendingCount = 0,
                    batchPendingCount = 0,
                    serverDeviceId = null
                )
                _toastMessage.value = "云同步状态已重置"
                log("[Cloud] 重置完成: device=${info.deviceId ?: "无自动连接设备"}, hadServerDeviceId=${info.hadServerDeviceId}")
            } catch (e: Exception) {
                _toastMessage.value = "重置失败: ${e.message}"
                log("[Cloud] 重置异常: ${e.message}")
            } finally {
                _cloudState.value = _cloudState.value.copy(isResettingCloudState = false)
            }
        }
    }

    // ====== 云同步测试 ======

    /** 重置健康数据的上传状态，让所有已上传的记录重新上传 */
    internal fun resetHealthUploadStatus() {
        // All twenty UPDATEs share one transaction. endTransaction commits only if
        // setTransactionSuccessful was reached, so an exception on any table rolls back the tables
        // already changed. Rows whose uploadStatus is already 0 are left alone. The work runs on
        // the calling thread.
        val wdb = db.openHelper.writableDatabase
        wdb.beginTransaction()
        try {
            for (table in CLOUD_UPLOAD_TABLES) {
                wdb.execSQL(
                    "UPDATE $table SET uploadStatus = 0 WHERE uploadStatus != 0"
                )
            }
            wdb.setTransactionSuccessful()
        } finally {
            wdb.endTransaction()
        }
    }

    /** 上传心率数据 */
    private fun cloudUploadHeartRate() {
        viewModelScope.launch {
            // Here the login gate comes before the uploader and API check, so a missing uploader
            // still triggers a guest-session attempt first. The other uploads follow the same
            // order.
            if (!ensureLoggedIn()) return@launch
            if (cloudBatchUploader == null || dataApi == null) {
                _toastMessage.value = "云同步未初始化"
                return@launch
            }
            _cloudState.value = _cloudState.value.copy(isUploadingHeartRate = true)
            log("[Cloud] 开始上传心率数据...")
            try {
                // Returns inside try still reach finally, which lowers the flag and refreshes the
                // stats. Returns before try skip both.
                val userId = getCurrentUserId() ?: run {
                    _toastMessage.value = "用户未登录"
                    return@launch
                }
                val app = RingApp.getInstance() ?: run {
                    _toastMessage.value = "App实例为空"
                    return@launch
                }
                val target = app.deviceRepository.getAutoConnectTarget(userId)
                val serverDeviceId = target?.serverDeviceId
                // The local id falls back to "default". The server id has no fallback and must be
                // non-blank before anything is sent.
                val deviceId = target?.resolvedDeviceId ?: "default"
                if (serverDeviceId.isNullOrBlank()) {
                    _toastMessage.value = "设备未绑定到云端"
                    log("[Cloud] 设备未绑定到云端")
                    return@launch
                }
                // A new repository is built for each upload, scoped to this user and using the
                // app's dispatcher provider and the shared batch DAO.
                val repo = HeartRateBatchRepository(
                    dataApi = dataApi,
                    heartRateDao = db.heartRateDao(),
                    cloudSyncBatchDao = db.cloudSyncBatchDao(),
                    cloudBatchUploader = cloudBatchUploader,
                    dispatcherProvider = app.dispatcherProvider,
                    userId = userId,
                )
                // Pending records of the local device are sent under the server device id the
                // cloud assigned at binding.
                val result = repo.uploadPendingRecords(
                    localDeviceId = deviceId,
                    serverDeviceId = serverDeviceId,
                )
                if (result.isSuccess) {
                    val summary = result.getOrNull()
                    // A summary with totalCount 0L means nothing was pending. A null summary
                    // compares unequal and falls to the success text with null counts.
                    val feedback = if (summary?.totalCount == 0L) {
                        "无待上传心率数据"
                    } else {
                        "心率上传成功: accepted=${summary?.acceptedCount}, duplicated=${summary?.duplicatedCount}"
                    }
                    _toastMessage.value = feedback
                    log("[Cloud] $feedback")
                } else {
                    val ex = result.exceptionOrNull()
                    val msg = ex?.message ?: "未知错误"
                    _toastMessage.value = "心率上传失败: $msg"
                    log("[Cloud] 心率上传失败: $msg")
                }
            } catch (e: Exception) {
                _toastMessage.value = "心率上传异常: ${e.message}"
                log("[Cloud] 心率上传异常: ${e.message}")
            } finally {
                _cloudState.value = _cloudState.value.copy(isUploadingHeartRate = false)
                cloudRefreshStatsInternal()
            }
        }
    }

    // Uploads pending blood-oxygen records of the auto-connect device, then refreshes the cloud stats.
    private fun cloudUploadBloodOxygen() {
        viewModelScope.launch {
            if (!ensureLoggedIn()) return@launch
            if (cloudBatchUploader == null || dataApi == null) {
                _toastMessage.value = "云同步未初始化"
                return@launch
            }
            _cloudState.value = _cloudState.value.copy(isUploadingBloodOxygen = true)
            log("[Cloud] 开始上传血氧数据...")
            try {
                val userId = getCurrentUserId()
                if (userId == null) { _toastMessage.value = "用户未登录"; return@launch }
                val app = RingApp.getInstance() ?: run { _toastMessage.value = "App实例为空"; return@launch }
                val deviceEntity = app.deviceRepository.getAutoConnectTarget(userId)
                val serverDeviceId = deviceEntity?.serverDeviceId
                val deviceId = deviceEntity?.resolvedDeviceId ?: "default"
                // The unbound case sits in the else branch instead of an early return. Either way
                // finally refreshes the stats.
                if (!serverDeviceId.isNullOrBlank()) {
                    // Positional arguments: data API, blood-oxygen DAO, batch DAO, uploader,
                    // dispatcher provider and user id.
                    val repository = BloodOxygenBatchRepository(dataApi, db.bloodOxygenDao(), db.cloudSyncBatchDao(), cloudBatchUploader, app.dispatcherProvider, userId)
                    val result = repository.uploadPendingRecords(deviceId, serverDeviceId)
                    if (result.isSuccess) {
                        val summary = result.getOrNull()
                        val msg = if (summary?.totalCount == 0L) "无待上传血氧数据" else "血氧上传成功: accepted=${summary?.acceptedCount}, duplicated=${summary?.duplicatedCount}"
                        _toastMessage.value = msg
                        log("[Cloud] $msg")
                    } else {
                        val msg = result.exceptionOrNull()?.message ?: "未知错误"
                        _toastMessage.value = "血氧上传失败: $msg"
                        log("[Cloud] 血氧上传失败: $msg")
                    }
                } else {
                    _toastMessage.value = "设备未绑定到云端"
                    log("[Cloud] 设备未绑定到云端")
                }
            } catch (e: Exception) {
                _toastMessage.value = "血氧上传异常: ${e.message}"
                log("[Cloud] 血氧上传异常: ${e.message}")
            } finally {
                _cloudState.value = _cloudState.value.copy(isUploadingBloodOxygen = false)
                cloudRefreshStatsInternal()
            }
        }
    }

    private fun cloudUploadBloodPressure() {
        viewModelScope.launch {
            if (!ensureLoggedIn()) return@launch
            if (cloudBatchUploader == null || dataApi == null) {
                _toastMessage.value = "云同步未初始化"
                return@launch
            }
            _cloudState.value = _cloudState.value.copy(isUploadingBloodPressure = true)
            log("[Cloud] 开始上传血压数据...")
            try {
                val localUserId = getCurrentUserId() ?: run {
                    _toastMessage.value = "用户未登录"
                    return@launch
                }
                val app = RingApp.getInstance() ?: run {
                    _toastMessage.value = "App实例为空"
                    return@launch
                }
                
                // 获取设备信息
                val deviceEntity = app.deviceRepository.getAutoConnectTarget(localUserId)
                val serverDeviceId = deviceEntity?.serverDeviceId
                // The local id falls back to "default". The check below needs a non-blank server
                // id before the repository is built.
                val deviceId = (deviceEntity?.resolvedDeviceId ?: "default")
                
                if (serverDeviceId.isNullOrBlank()) {
                    val msg = "设备未绑定到云端"
                    _toastMessage.value = msg
                    log("[Cloud] $msg")
                    return@launch
                }
                
                val repo = BloodPressureBatchRepository(
                    dataApi = dataApi,
                    bloodPressureDao = db.bloodPressureDao(),
                    cloudSyncBatchDao = db.cloudSyncBatchDao(),
                    cloudBatchUploader = cloudBatchUploader,
                    dispatcherProvider = app.dispatcherProvider,
                    userId = localUserId
                )
                
                val result = repo.uploadPendingRecords(deviceId, serverDeviceId)
                if (result.isSuccess) {
                    val praw = result.getOrNull()
                    // Example: a summary with totalCount 0 shows 无待上传血压数据. One with 4 accepted and
                    // 1 duplicated shows accepted=4, duplicated=1.
                    val msg = if (praw != null && praw.totalCount == 0L) {
                        "无待上传血压数据"
                    } else {
                        "血压上传成功: accepted=${praw?.acceptedCount}, duplicated=${praw?.duplicatedCount}"
                    }
                    _toastMessage.value = msg
                    log("[Cloud] $msg")
                } else {
                    val msg = "血压上传失败: ${result.exceptionOrNull()?.message ?: "未知错误"}"
                    _toastMessage.value = msg
                    log("[Cloud] $msg")
                }
            } catch (e: Exception) {
                val msg = "血压上传异常: ${e.message}"
                _toastMessage.value = msg
                log("[Cloud] $msg")
            } finally {
                _cloudState.value = _cloudState.value.copy(isUploadingBloodPressure = false)
                cloudRefreshStatsInternal()
            }
        }
    }

    // ==================== 血糖云上传 ====================

    private fun cloudUploadBloodSugar() {
        viewModelScope.launch {
            if (!ensureLoggedIn()) return@launch
            if (cloudBatchUploader == null || dataApi == null) {
                _toastMessage.value = "云同步未初始化"
                return@launch
            }
            _cloudState.value = _cloudState.value.copy(isUploadingBloodSugar = true)

            log("[Cloud] 开始上传血糖数据...")
            try {
                val userId = getCurrentUserId()
                if (userId == null) {
                    _toastMessage.value = "用户未登录"
                    return@launch
                }

                val app = RingApp.getInstance()
                if (app == null) {
                    _toastMessage.value = "App实例为空"
                    return@launch
                }

                val deviceRepo = app.deviceRepository
                val autoTarget = deviceRepo.getAutoConnectTarget(userId)
                val serverDeviceId = autoTarget?.serverDeviceId

                // "default" covers a null resolvedDeviceId. When autoTarget is null,
                // serverDeviceId is null too and the check below returns first.
                val localDeviceId = autoTarget?.resolvedDeviceId ?: "default"
                if (serverDeviceId.isNullOrBlank()) {
                    _toastMessage.value = "设备未绑定到云端"
                    log("[Cloud] 设备未绑定到云端")
                    return@launch
                }

                // Built with the blood-sugar DAO and otherwise the same dependencies as the other
                // batch uploads.
                val repo = BloodSugarBatchRepository(
                    dataApi = dataApi,
                    bloodSugarDao = db.bloodSugarDao(),
                    cloudSyncBatchDao = db.cloudSyncBatchDao(),
                    cloudBatchUploader = cloudBatchUploader,
                    dispatcherProvider = app.dispatcherProvider,
                    userId = userId
                )

                // Sends records of localDeviceId under serverDeviceId, which the check above has
                // proved non-blank.
                val result = repo.uploadPendingRecords(localDeviceId, serverDeviceId)
                if (result.isSuccess) {
                    val data = result.getOrNull()
                    val msg = if (data != null && data.totalCount == 0L) {
                        "无待上传血糖数据"
                    } else {
                        "血糖上传成功: accepted=${data?.acceptedCount}, duplicated=${data?.duplicatedCount}"
                    }
                    _toastMessage.value = msg
                    log("[Cloud] $msg")
                } else {
                    val msg = result.exceptionOrNull()?.message ?: "未知错误"
                    _toastMessage.value = "血糖上传失败: $msg"
                    log("[Cloud] 血糖上传失败: $msg")
                }
            } catch (e: Exception) {
                _toastMessage.value = "血糖上传异常: ${e.message}"
                log("[Cloud] 血糖上传异常: ${e.message}")
            } finally {
                _cloudState.value = _cloudState.value.copy(isUploadingBloodSugar = false)
                cloudRefreshStatsInternal()
            }
        }
    }

    // ==================== 云同步上传 ====================

    private fun cloudUploadHrv() {
        viewModelScope.launch {
            if (!ensureLoggedIn()) return@launch
            // Copied into locals so both smart-cast to non-null for the repository below.
            val uploader = cloudBatchUploader
            val api = dataApi
            if (uploader == null || api == null) {
                _toastMessage.value = "云同步未初始化"
                return@launch
            }
            _cloudState.value = _cloudState.value.copy(isUploadingHrv = true)
            log("[Cloud] 开始上传HRV数据...")
            try {
                val userId = getCurrentUserId()
                if (userId == null) {
                    _toastMessage.value = "用户未登录"
                    return@launch
                }
                val app = com.oblafen.ring.RingApp.getInstance()
                if (app == null) {
                    _toastMessage.value = "App实例为空"
                    return@launch
                }
                val target = app.deviceRepository.getAutoConnectTarget(userId)
                val serverDeviceId = target?.serverDeviceId
                val sourceDeviceId = target?.resolvedDeviceId ?: "default"
                // When unbound, only the toast and log are set, and control falls through to
                // finally, which refreshes the stats.
                if (serverDeviceId.isNullOrBlank()) {
                    _toastMessage.value = "设备未绑定到云端"
                    log("[Cloud] 设备未绑定到云端")
                } else {
                    val hrvRepo = com.oblafen.ring.data.cloud.batch.HrvBatchRepository(
                        dataApi = api,
                        hrvDao = db.hrvDao(),
                        cloudSyncBatchDao = db.cloudSyncBatchDao(),
                        cloudBatchUploader = uploader,
                        dispatcherProvider = app.dispatcherProvider,
                        userId = userId
                    )
                    // onSuccess and onFailure take the place of the isSuccess branches used
                    // elsewhere, and exactly one of them runs for the returned Result.
                    hrvRepo.uploadPendingRecords(sourceDeviceId, serverDeviceId).onSuccess { result ->
                        val msg = if (result.totalCount == 0L) "无待上传HRV数据"
                                  else "HRV上传成功: accepted=${result.acceptedCount}, duplicated=${result.duplicatedCount}"
                        _toastMessage.value = msg
                        log("[Cloud] $msg")
                    }.onFailure { e ->
                        val message = e.message ?: "未知错误"
                        _toastMessage.value = "HRV上传失败: $message"
                        log("[Cloud] HRV上传失败: $message")
                    }
                }
            } catch (e: Exception) {
                _toastMessage.value = "HRV上传异常: ${e.message}"
                log("[Cloud] HRV上传异常: ${e.message}")
            } finally {
                _cloudState.value = _cloudState.value.copy(isUploadingHrv = false)
                cloudRefreshStatsInternal()
            }
        }
    }

    private fun cloudUploadPressure() {
        viewModelScope.launch {
            if (!ensureLoggedIn()) return@launch
            val uploader = cloudBatchUploader
            val api = dataApi
            // Both locals are checked at once, and the toast and return share one statement.
            if (uploader == null || api == null) {
                _toastMessage.value = "云同步未初始化"; return@launch
            }
            _cloudState.value = _cloudState.value.copy(isUploadingPressure = true)
            log("[Cloud] 开始上传压力数据...")
            try {
                val userId = getCurrentUserId() ?: run {
                    _toastMessage.value = "用户未登录"; return@launch
                }
                val app = RingApp.getInstance() ?: run {
                    _toastMessage.value = "App实例为空"; return@launch
                }
                val currentDevice = app.deviceRepository.getAutoConnectTarget(userId)
                val serverDeviceId = currentDevice?.serverDeviceId
                val localDeviceId = currentDevice?.resolvedDeviceId ?: "default"
                // A blank or null server id stops the upload before any repository is built.
                if (serverDeviceId.isNullOrBlank()) {
                    _toastMessage.value = "设备未绑定到云端"
                    log("[Cloud] 设备未绑定到云端")
                    return@launch
                }
                val repo = PressureBatchRepository(
                    dataApi = api,
                    pressureDao = db.pressureDao(),
                    cloudSyncBatchDao = db.cloudSyncBatchDao(),
                    cloudBatchUploader = uploader,
                    dispatcherProvider = app.dispatcherProvider,
                    userId = userId
                )
                // Uploads pending pressure records of the local device under the server id. A
                // totalCount of 0 shows 无待上传压力数据.
                val result = repo.uploadPendingRecords(localDeviceId, serverDeviceId)
                if (result.isSuccess) {
                    val resp = result.getOrNull()
                    val msg = if (resp != null && resp.totalCount == 0L) "无待上传压力数据"
                              else "压力上传成功: accepted=${resp?.acceptedCount}, duplicated=${resp?.duplicatedCount}"
                    _toastMessage.value = msg
                    log("[Cloud] $msg")
                } else {
                    val err = result.exceptionOrNull()?.message ?: "未知错误"
                    _toastMessage.value = "压力上传失败: $err"
                    log("[Cloud] 压力上传失败: $err")
                }
            } catch (e: Exception) {
                _toastMessage.value = "压力上传异常: ${e.message}"
                log("[Cloud] 压力上传异常: ${e.message}")
            } finally {
                _cloudState.value = _cloudState.value.copy(isUploadingPressure = false)
                cloudRefreshStatsInternal()
            }
        }
    }

    /**
     * deviceId is null when no auto-connect device existed, and the reset log prints that case as
     * 无自动连接设备. hadServerDeviceId tells whether that device carried a server id.
     */
    internal data class ResetCloudSyncInfo(
        val deviceId: String?,
        val hadServerDeviceId: Boolean
    )

    internal data class CombinedState(
        val isLoading: Boolean,
        val syncState: SyncState,
        val clearState: ClearState,
        val cloudState: CloudTestState,
        val capabilityResult: String?,
        val isCheckingCapability: Boolean,
        val userConfigResult: String?,
        val isGettingUserConfig: Boolean,
        val bpCalibrationResult: String?,
        val isGettingBpCalibration: Boolean,
        val deviceInfoResult: String?,
        val isGettingDeviceInfo: Boolean,
        val nowStepResult: String?,
        val isGettingNowStep: Boolean,
        val logFileMode: AppLogger.LogFileMode,
        val toastMessage: String?,
        val messageLog: String?
    )

    // Builds the view model from the dependencies held by the application instance.
    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Throws IllegalStateException with this message when the application instance is
            // absent. Otherwise it passes ten dependencies in constructor order, the last five
            // possibly null, and opens the database through AppDatabase.getInstance.
            val instance = checkNotNull(RingApp.instance) { "RingApp instance is null" }
            return DebugViewModel(
                instance.bleClient,
                instance.healthRepository,
                AppDatabase.getInstance(instance),
                instance.userRepository,
                instance.appStateRepository,
                instance.cloudDeviceRepository,
                instance.cloudProfileRepository,
                instance.cloudAuthRepository,
                instance.cloudBatchUploader,
                instance.cloudDataApi
            ) as T
        }
    }
}
