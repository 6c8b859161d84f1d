package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.MeasurementType
import com.oblafen.ring.data.ble.contract.RingMeasurementController
import kotlin.coroutines.cancellation.CancellationException

suspend fun startBloodOxygenMeasurement(
    controller: RingMeasurementController,
    measureFailed: androidx.compose.runtime.MutableState<Boolean>
) {
    // A start failure is logged and reported through measureFailed instead of thrown; this
    // function only ever sets the flag to true.
    try {
        AppLogger.d("BloodOxygenMeasure", "Start blood oxygen measurement")
        controller.start(MeasurementType.BLOOD_OXYGEN)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.e("BloodOxygenMeasure", "start measurement failed", e)
        measureFailed.value = true
    }
}
