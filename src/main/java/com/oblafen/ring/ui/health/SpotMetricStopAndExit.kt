/*
 * Leaves a spot-metric screen: it pops the back stack at once when nothing is measuring, and
 * otherwise stops the measurement first and pops only if stopping did not throw.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.oblafen.ring.data.ble.contract.RingMeasurementController
import java.util.concurrent.CancellationException

internal suspend fun stopSpotMetricMeasurementAndExit(
    isMeasuring: Boolean,
    controller: RingMeasurementController,
    kind: SpotMetricKind,
    navController: NavHostController,
    failed: MutableState<Boolean>,
) {
    if (!isMeasuring) {
        navController.popBackStack()
        return
    }

    @Suppress("TooGenericExceptionCaught")
    try {
        controller.stop(kind.measurementType)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // Returning here keeps the screen open with the failed flag set, so the user sees the
        // error instead of leaving silently.
        failed.value = true
        return
    }
    navController.popBackStack()
}
