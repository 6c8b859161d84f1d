/*
 * Sends a uric acid calibration through app.bleClient. The integer is stored per user and device,
 * and shown in state, only after a true Success.
 */
package com.oblafen.ring.ui.settings

import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.user.SpotMetricCalibrationPreferences

internal suspend fun saveUricAcidCalibration(
    app: RingApp,
    value: Int,
    spotPrefs: SpotMetricCalibrationPreferences,
    userId: Long,
    deviceId: String,
    uricAcidCalibrationState: androidx.compose.runtime.MutableState<Int?>,
) {
    val result = app.bleClient.calibrateUricAcid(value)
    // Unlike blood lipid, the value goes through without scaling.
    if (result is RingResult.Success && result.data) {
        spotPrefs.saveUricAcid(userId, deviceId, value)
        uricAcidCalibrationState.value = value
    }
}
