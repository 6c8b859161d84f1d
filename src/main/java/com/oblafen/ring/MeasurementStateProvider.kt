/*
 * Callable that exposes the current BLE client's measurement state flow, or null when the client
 * or its measurement controller is absent.
 */
package com.oblafen.ring

import com.oblafen.ring.data.ble.contract.MeasurementState

import kotlinx.coroutines.flow.StateFlow

internal class MeasurementStateProvider(
    private val ringApp: RingApp,
) : () -> StateFlow<MeasurementState>? {
    override fun invoke(): StateFlow<MeasurementState>? {
        return ringApp._bleClient?.measurementController?.state
    }
}
