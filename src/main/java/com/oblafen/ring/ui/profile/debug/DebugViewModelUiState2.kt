/*
 * Packs the user config and bpCalibration results with their loading flags, in the order
 * debugViewModelUiState4 reads them.
 */
package com.oblafen.ring.ui.profile.debug

internal fun debugViewModelUiState2(
    userConfigResult: String?,
    isGettingUserConfig: Boolean,
    bpCalibrationResult: String?,
    isGettingBpCalibration: Boolean,
): List<Any?> = listOf(
    userConfigResult,
    isGettingUserConfig,
    bpCalibrationResult,
    isGettingBpCalibration
)
