/*
 * Rebuilds a typed CombinedState from the three lists made by debugViewModelUiState1, 2 and 3,
 * casting each element by its fixed position.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.core.logging.AppLogger

internal fun debugViewModelUiState4(
    packed1: List<Any?>,
    packed2: List<Any?>,
    packed3: List<Any?>,
): DebugViewModel.CombinedState {
    // Indexes and casts must match the listOf order in the packing functions: a wrong type throws
    // ClassCastException, and a shorter list throws IndexOutOfBoundsException.
    val isLoading = packed1[0] as Boolean
    val syncState = packed1[1] as SyncState
    val clearState = packed1[2] as ClearState
    // This is a default CloudTestState; debugViewModelUiState5 ignores it and uses the one passed
    // to it.
    val cloudTestState = CloudTestState()
    val capabilityResult = packed1[3] as String?
    val isCheckingCapability = packed1[4] as Boolean
    val userConfigResult = packed2[0] as String?
    val isGettingUserConfig = packed2[1] as Boolean
    val bpCalibrationResult = packed2[2] as String?
    val isGettingBpCalibration = packed2[3] as Boolean
    val deviceInfoResult = packed3[0] as String?
    val isGettingDeviceInfo = packed3[1] as Boolean
    val nowStepResult = packed3[2] as String?
    val isGettingNowStep = packed3[3] as Boolean
    val logFileMode = packed3[4] as AppLogger.LogFileMode
    // The last two arguments are always null here, while debugViewModelUiState5 takes its own
    // firstText and secondText.
    return DebugViewModel.CombinedState(
        isLoading,
        syncState,
        clearState,
        cloudTestState,
        capabilityResult,
        isCheckingCapability,
        userConfigResult,
        isGettingUserConfig,
        bpCalibrationResult,
        isGettingBpCalibration,
        deviceInfoResult,
        isGettingDeviceInfo,
        nowStepResult,
        isGettingNowStep,
        logFileMode,
        null,
        null
    )
}
