/*
 * Stops the blood pressure measurement through the controller. Any Exception is logged and
 * swallowed, so callers never see a failure.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.MeasurementType
import com.oblafen.ring.data.ble.contract.RingMeasurementController

private suspend fun stopBloodPressureMeasurement(
    measurementController: RingMeasurementController,
) {
    try {
        AppLogger.d("BloodPressureMeasure", "Stop blood pressure measurement")
        // The returned value is discarded, so a failed stop goes unreported.
        measurementController.stop(MeasurementType.BLOOD_PRESSURE)
    } catch (throwable: Exception) {
        AppLogger.e("BloodPressureMeasure", "stop failed", throwable)
    }
}
