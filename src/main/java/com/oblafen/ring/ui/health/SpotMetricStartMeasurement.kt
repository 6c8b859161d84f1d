/*
 * Starts a spot-metric ring measurement and reports failure through a shared Compose flag instead
 * of throwing, so the calling screen can show an error state.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.data.ble.contract.RingMeasurementController
import java.util.concurrent.CancellationException

internal suspend fun startSpotMetricMeasurement(
    controller: RingMeasurementController,
    kind: SpotMetricKind,
    failed: MutableState<Boolean>,
) {
    @Suppress("TooGenericExceptionCaught")
    try {
        // A returned Failure and a thrown exception both set the same flag.
        if (controller.start(kind.measurementType) is Result.Failure) failed.value = true
    } catch (e: CancellationException) {
        // Rethrown so cancelling the coroutine is not reported as a measurement failure.
        throw e
    } catch (_: Exception) {
        failed.value = true
    }
}
