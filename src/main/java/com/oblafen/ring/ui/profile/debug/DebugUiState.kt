/*
 * Holds the debug screen's state in one immutable value: a general loading flag, four nested state
 * objects, five result strings each paired with an in-progress flag, the log file mode, and
 * pending toast and message log text.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.core.logging.AppLogger

/**
 * Every default is idle: all flags false, all strings null and log mode NORMAL; as a data class it
 * can be changed with copy(), which keeps the other fields.
 */
data class DebugUiState(
    val isLoading: Boolean = false,
    val syncState: SyncState = SyncState(),
    val clearState: ClearState = ClearState(),
    val mockDataState: MockDataState = MockDataState(),
    val cloudState: CloudTestState = CloudTestState(),
    val capabilityResult: String? = null,
    val isCheckingCapability: Boolean = false,
    val userConfigResult: String? = null,
    val isGettingUserConfig: Boolean = false,
    val bpCalibrationResult: String? = null,
    val isGettingBpCalibration: Boolean = false,
    val deviceInfoResult: String? = null,
    val isGettingDeviceInfo: Boolean = false,
    val nowStepResult: String? = null,
    val isGettingNowStep: Boolean = false,
    val logFileMode: AppLogger.LogFileMode = AppLogger.LogFileMode.NORMAL,
    val toastMessage: String? = null,
    val messageLog: String? = null
)
