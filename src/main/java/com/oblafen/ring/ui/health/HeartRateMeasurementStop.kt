/*
 * Asks the controller to stop heart rate measurement, ignoring its result and logging, instead of
 * throwing, any exception.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.MeasurementType
import com.oblafen.ring.data.ble.contract.RingMeasurementController

internal suspend fun stopHeartRateMeasurement(controller: RingMeasurementController) {
    try {
        AppLogger.d("HeartRateMeasure", "Stop heart rate measurement")
        controller.stop(MeasurementType.HEART_RATE)
    } catch (e: Exception) {
        AppLogger.e("HeartRateMeasure", "stop failed", e)
    }
}
