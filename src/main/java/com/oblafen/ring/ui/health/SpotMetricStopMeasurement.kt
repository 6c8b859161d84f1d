/*
 * Stops a spot-metric measurement and turns any non-cancellation exception into the shared failed
 * flag; the value returned by stop is not inspected.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import com.oblafen.ring.data.ble.contract.RingMeasurementController
import java.util.concurrent.CancellationException

internal suspend fun stopSpotMetricMeasurement(
    controller: RingMeasurementController,
    kind: SpotMetricKind,
    failed: MutableState<Boolean>,
) {
    @Suppress("TooGenericExceptionCaught")
    try {
        controller.stop(kind.measurementType)
    } catch (e: CancellationException) {
        // Cancellation still propagates to the caller.
        throw e
    } catch (_: Exception) {
        failed.value = true
    }
}
