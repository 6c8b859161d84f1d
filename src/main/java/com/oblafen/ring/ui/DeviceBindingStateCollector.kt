/*
 * Forwards each device entity to the downstream collector as its binding UI state, one state per
 * upstream emission.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.data.local.entity.DeviceBindingUiState
import com.oblafen.ring.data.local.entity.DeviceEntity
import com.oblafen.ring.data.local.entity.bindingUiState
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceBindingStateCollector(
    private val collector: FlowCollector<DeviceBindingUiState>,
) : FlowCollector<DeviceEntity?> {
    override suspend fun emit(value: DeviceEntity?) {
        // A null entity is still passed to bindingUiState, so having no device produces a state
        // instead of being skipped.
        collector.emit(value.bindingUiState())
    }
}
