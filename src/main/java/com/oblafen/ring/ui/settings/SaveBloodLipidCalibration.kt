/*
 * Sends a blood lipid calibration through app.bleClient. Only when the result is a Success
 * carrying true does it save the value per user and device and update the screen state.
 */
package com.oblafen.ring.ui.settings

import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.user.SpotMetricCalibrationPreferences

internal suspend fun saveBloodLipidCalibration(
    scaledValue: Int,
    app: RingApp,
    spotPrefs: SpotMetricCalibrationPreferences,
    userId: Long,
    deviceId: String,
    bloodLipidCalibrationState: androidx.compose.runtime.MutableState<Float?>,
) {
    // The picker value is in tenths of the calibrated unit
    val value = scaledValue / 10.0
    val result = app.bleClient.calibrateBloodLipid(value)
    // A failure, or a success carrying false, leaves both the stored value and the state
    // unchanged.
    if (result is RingResult.Success && result.data) {
        val savedValue = value.toFloat()
        spotPrefs.saveBloodLipid(userId, deviceId, savedValue)
        bloodLipidCalibrationState.value = savedValue
    }
}
