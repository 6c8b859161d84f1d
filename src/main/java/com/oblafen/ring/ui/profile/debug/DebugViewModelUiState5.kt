/*
 * Builds the final DebugUiState from a CombinedState, plus cloud test state, mock data state and
 * two texts that are kept outside it.
 */
package com.oblafen.ring.ui.profile.debug

/**
 * Arguments go to DebugUiState by position, so mockDataState comes fourth and cloudTestState
 * fifth.
 */
internal fun debugViewModelUiState5(
    combined: DebugViewModel.CombinedState,
    cloudTestState: CloudTestState,
    mockDataState: MockDataState,
    firstText: String?,
    secondText: String?,
): DebugUiState =
    DebugUiState(
        combined.isLoading,
        combined.syncState,
        combined.clearState,
        mockDataState,
        cloudTestState,
        combined.capabilityResult,
        combined.isCheckingCapability,
        combined.userConfigResult,
        combined.isGettingUserConfig,
        combined.bpCalibrationResult,
        combined.isGettingBpCalibration,
        combined.deviceInfoResult,
        combined.isGettingDeviceInfo,
        combined.nowStepResult,
        combined.isGettingNowStep,
        combined.logFileMode,
        firstText,
        secondText
    )
