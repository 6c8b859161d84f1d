/*
 * Starts a heart rate measurement on the ring controller and raises the shared failure flag when
 * the start returns a Failure result or throws.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.MeasurementType
import com.oblafen.ring.data.ble.contract.RingMeasurementController
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun startHeartRateMeasurement(
    controller: RingMeasurementController,
    measureFailed: MutableState<Boolean>
) {
    try {
        AppLogger.d("HeartRateMeasure", "Start heart rate measurement")
        if (controller.start(MeasurementType.HEART_RATE) is Result.Failure) measureFailed.value = true
    } catch (e: CancellationException) {
        // Rethrown so the coroutine stops instead of being reported as a measurement failure.
        throw e
    } catch (e: Exception) {
        AppLogger.e("HeartRateMeasure", "start measurement failed", e)
        measureFailed.value = true
    }
}
