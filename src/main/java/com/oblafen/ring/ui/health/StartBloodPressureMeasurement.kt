/*
 * Starts a blood pressure measurement through the controller and reports failure via a
 * MutableState flag. The flag is set to true on a Failure result or a thrown Exception, and
 * nothing here ever resets it to false.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.MeasurementType
import com.oblafen.ring.data.ble.contract.RingMeasurementController

private suspend fun startBloodPressureMeasurement(
    measurementController: RingMeasurementController,
    measureFailed: MutableState<Boolean>,
) {
    try {
        AppLogger.d("BloodPressureMeasure", "Start blood pressure measurement")
        // Only a Result.Failure sets the flag; any other result leaves it as it was.
        if (measurementController.start(MeasurementType.BLOOD_PRESSURE) is Result.Failure) measureFailed.value = true
    } catch (throwable: Exception) {
        AppLogger.e("BloodPressureMeasure", "start measurement failed", throwable)
        measureFailed.value = true
    }
}
