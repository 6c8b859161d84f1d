package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.MeasurementType
import com.oblafen.ring.data.ble.contract.RingMeasurementController

/**
 * Failures are logged and reported through measureFailed rather than thrown; success never resets
 * the flag to false.
 */
private suspend fun startBloodSugarMeasurement(
    controller: RingMeasurementController,
    measureFailed: MutableState<Boolean>,
) {
    try {
        AppLogger.d("BloodSugarMeasure", "Start blood sugar measurement")
        controller.start(MeasurementType.BLOOD_SUGAR)
    } catch (error: Exception) {
        AppLogger.e("BloodSugarMeasure", "start measurement failed", error)
        measureFailed.value = true
    }
}
