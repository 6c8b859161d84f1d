/*
 * Packs the device info, nowStep and log file mode values into a list; debugViewModelUiState4
 * expects logFileMode at index 4.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.core.logging.AppLogger

internal fun debugViewModelUiState3(
    deviceInfoResult: String?,
    isGettingDeviceInfo: Boolean,
    nowStepResult: String?,
    isGettingNowStep: Boolean,
    logFileMode: AppLogger.LogFileMode,
): List<Any?> = listOf(
    deviceInfoResult,
    isGettingDeviceInfo,
    nowStepResult,
    isGettingNowStep,
    logFileMode
)
