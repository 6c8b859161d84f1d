package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.MeasurementType
import com.oblafen.ring.data.ble.contract.RingMeasurementController
import kotlin.coroutines.cancellation.CancellationException

suspend fun startBloodOxygenMeasurement(
    controller: RingMeasurementController,
    measureFailed: androidx.compose.runtime.MutableState<Boolean>
) {
    // A start failure (a failed result or an error) is reported through measureFailed instead of
    // thrown, and an error is logged; this function only ever sets the flag to true.
    try {
        AppLogger.d("BloodOxygenMeasure", "Start blood oxygen measurement")
        if (controller.start(MeasurementType.BLOOD_OXYGEN) is Result.Failure) measureFailed.value = true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.e("BloodOxygenMeasure", "start measurement failed", e)
        measureFailed.value = true
    }
}
