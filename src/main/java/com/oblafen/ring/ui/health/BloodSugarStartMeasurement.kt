package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState

import com.oblafen.ring.core.common.Result
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.MeasurementType
import com.oblafen.ring.data.ble.contract.RingMeasurementController
import kotlin.coroutines.cancellation.CancellationException

/**
 * Failures (a failed start result or an error) are logged and reported through measureFailed
 * rather than thrown; success never resets the flag to false.
 */
internal suspend fun startBloodSugarMeasurement(
    controller: RingMeasurementController,
    measureFailed: MutableState<Boolean>,
) {
    try {
        AppLogger.d("BloodSugarMeasure", "Start blood sugar measurement")
        if (controller.start(MeasurementType.BLOOD_SUGAR) is Result.Failure) measureFailed.value = true
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        AppLogger.e("BloodSugarMeasure", "start measurement failed", error)
        measureFailed.value = true
    }
}
