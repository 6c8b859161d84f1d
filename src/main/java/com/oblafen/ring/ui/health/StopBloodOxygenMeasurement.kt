/*
 * Stops the blood-oxygen measurement on the controller, logging any exception instead of throwing
 * it.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.MeasurementType
import com.oblafen.ring.data.ble.contract.RingMeasurementController

suspend fun stopBloodOxygenMeasurement(controller: RingMeasurementController) {
    try {
        AppLogger.d("BloodOxygenMeasure", "Stop blood oxygen measurement")
        controller.stop(MeasurementType.BLOOD_OXYGEN)
    } catch (e: Exception) {
        AppLogger.e("BloodOxygenMeasure", "stop failed", e)
    }
}
