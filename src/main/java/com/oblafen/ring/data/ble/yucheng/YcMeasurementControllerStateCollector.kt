/*
 * Applies each incoming wear contact state to the controller. It copies the value into a Measuring
 * state and passes the measurement type and the requiresAttention flag on to the auto-stop logic.
 */
package com.oblafen.ring.data.ble.yucheng

import com.oblafen.ring.data.ble.contract.MeasurementState
import com.oblafen.ring.data.ble.contract.WearContactState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class YcMeasurementControllerStateCollector(
    private val controller: YcMeasurementController
) : FlowCollector<WearContactState> {
    override suspend fun emit(value: WearContactState) {
        // The type is read before the update. If the state is not Measuring, the type is null and
        // auto-stop is not called.
        val currentType = (controller._state.value as? MeasurementState.Measuring)?.type
        controller._state.update { current ->
            when (current) {
                is MeasurementState.Measuring -> current.copy(wearContact = value)
                else -> current
            }
        }
        currentType?.let {
            controller.updateWearContactAutoStop(it, value.requiresAttention)
        }
    }
}
