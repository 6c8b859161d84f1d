/*
 * Asks the controller to stop the blood sugar measurement and logs the request.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.MeasurementType
import com.oblafen.ring.data.ble.contract.RingMeasurementController

internal suspend fun stopBloodSugarMeasurement(controller: RingMeasurementController) {
    try {
        AppLogger.d("BloodSugarMeasure", "Stop blood sugar measurement")
        controller.stop(MeasurementType.BLOOD_SUGAR)
    } catch (error: Exception) {
        AppLogger.e("BloodSugarMeasure", "stop failed", error)
    }
}
