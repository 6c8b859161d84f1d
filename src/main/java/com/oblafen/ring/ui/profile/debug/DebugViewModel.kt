package com.oblafen.ring.ui.profile.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.RingBleClient
import com.oblafen.ring.data.ble.yucheng.YcDataBridge
import com.oblafen.ring.data.ble.yucheng.YcRingBleClient
import com.oblafen.ring.data.cloud.CloudAuthRepository
import com.oblafen.ring.data.cloud.CloudDeviceRepository
import com.oblafen.ring.data.cloud.CloudProfileRepository
import com.oblafen.ring.data.cloud.batch.CloudBatchUploader
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import com.oblafen.ring.data.user.AppStateRepository
import com.oblafen.ring.domain.repository.HealthRepository
import com.oblafen.ring.domain.user.UserRepository
import java.text.SimpleDateFormat
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The cloud-side dependencies are nullable, so cloud actions have to handle their absence.
 */
class DebugViewModel(
    private val bleClient: RingBleClient,
    private val healthRepository: HealthRepository,
    private val db: AppDatabase,
    private val userRepository: UserRepository,
    private val appStateRepository: AppStateRepository,
    private val cloudDeviceRepository: CloudDeviceRepository?,
    private val cloudProfileRepository: CloudProfileRepository?,
    private val cloudAuthRepository: CloudAuthRepository?,
    private val cloudBatchUploader: CloudBatchUploader?,
    private val dataApi: SyncServerDataApi?,
) : ViewModel() {

    companion object {
        private const val TAG = "Debug"
        private val DATE_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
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

    private val _isLoading = MutableStateFlow(false)
    private val _syncState = MutableStateFlow(SyncState())
    private val _clearState = MutableStateFlow(ClearState())
    private val _mockDataState = MutableStateFlow(MockDataState())
    private val _cloudState = MutableStateFlow(CloudTestState())
    private val _capabilityResult = MutableStateFlow<String?>(null)
    private val _isCheckingCapability = MutableStateFlow(false)
    private val _userConfigResult = MutableStateFlow<String?>(null)
    private val _isGettingUserConfig = MutableStateFlow(false)
    private val _bpCalibrationResult = MutableStateFlow<String?>(null)
    private val _isGettingBpCalibration = MutableStateFlow(false)
    private val _deviceInfoResult = MutableStateFlow<String?>(null)
    private val _isGettingDeviceInfo = MutableStateFlow(false)
    private val _nowStepResult = MutableStateFlow<String?>(null)
    private val _isGettingNowStep = MutableStateFlow(false)
    /**
     * Seeded from the logger's current mode so the screen shows a mode chosen before this
     * ViewModel existed; setLogFileMode keeps the two in step.
     */
    private val _logFileMode = MutableStateFlow(AppLogger.logFileMode)
    /**
     * StateFlow drops a value equal to the current one, so the same toast text twice in a row
     * shows only once unless ClearToast resets it to null in between.
     */
    private val _toastMessage = MutableStateFlow<String?>(null)
    /**
     * Null until the first log call; after that each call appends one timestamped line.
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
     * Starting the observer here captures sport events from the moment the ViewModel is created.
     */
    init {
        observeRealUploadSportLogs()
    }

    /**
     * Single entry point for the screen; every DebugEvent maps to one private action, and
     * ClearToast only resets the toast.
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
            DebugEvent.SelectPreviousMockDate -> shiftMockDate(-1)
            DebugEvent.SelectNextMockDate -> shiftMockDate(1)
            DebugEvent.GenerateMockHealthData -> generateMockHealthData()
            DebugEvent.CheckCapability -> checkCapability()
            DebugEvent.GetUserConfig -> getUserConfig()
            DebugEvent.GetBpCalibration -> getBpCalibration()
            DebugEvent.GetDeviceInfo -> getDeviceInfo()
            DebugEvent.GetNowStep -> getNowStep()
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
            // Resetting to null lets the next toast with identical text be emitted again.
            DebugEvent.ClearToast -> _toastMessage.value = null
        }
    }

    /**
     * The logger mode is switched before logging, so the confirmation line below is already
     * written under the new mode.
     */
    private fun setLogFileMode(mode: AppLogger.LogFileMode) {
        AppLogger.logFileMode = mode
        _logFileMode.value = mode
        _toastMessage.value = when (mode) {
            AppLogger.LogFileMode.NORMAL -> "日志模式：普通"
            AppLogger.LogFileMode.VERBOSE -> "日志模式：详细"
            AppLogger.LogFileMode.TRACE -> "日志模式：追踪"
        }
        log("日志模式已切换为 ${mode.name}")
    }

    /**
     * Each entry is prefixed with local time of day only, e.g. "[14:03:27] message"; only the
     * first entry has no leading newline.
     */
    private fun log(message: String) {
        val prev = _messageLog.value
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        _messageLog.value = if (prev == null) "[$time] $message" else "$prev\n[$time] $message"
        // The same message also goes to the app log, tagged with "[Debug]".
        AppLogger.d(message = "[$TAG] $message")
    }

    /**
     * Only YcRingBleClient exposes realUploadSportEvents; with any other client nothing is
     * observed and the message log gets no sport lines.
     */
    private fun observeRealUploadSportLogs() {
        val client = bleClient as? YcRingBleClient ?: return
        // Collects for the life of viewModelScope, so it keeps logging even while no UI subscribes
        // to uiState, and stops when the ViewModel is cleared.
        viewModelScope.launch {
            client.realUploadSportEvents.collect { event ->
                val sportName = event.sportType?.let { YcDataBridge.sportTypeName(it.name) }
                    ?: event.sportMode?.toString()
                    ?: event.workoutState.toString()
                // Steps are shown only when positive; zero or negative counts leave the suffix
                // empty.
                val stepSuffix = event.steps.takeIf { it > 0 }?.let { ", steps=${it}" }.orEmpty()
                // Metres win over kilometres when both are positive, e.g. distanceM=1200 and
                // distanceKm=1.2 give ", distance=1200m"; when neither is positive the suffix is
                // empty.
                val distanceSuffix = if (event.distanceM > 0 || event.distanceKm > 0) {
                    ", distance=${if (event.distanceM > 0) "${event.distanceM}m" else "${event.distanceKm}km"}"
                } else {
                    ""
                }
                // The name falls back from the mapped sport type to the raw sport mode, then to
                // the workout state, so a line always has a label, e.g. "src: X | state=S, hr=98,
                // steps=350, distance=1200m, T".
                log(
                    "${event.source}: $sportName | state=${event.workoutState}, " +
                        "hr=${event.heartRate}$stepSuffix$distanceSuffix, ${event.timeText}",
                )
            }
        }
    }

}
