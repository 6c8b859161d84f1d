/*
 * Exposes a device-entity flow as a flow of binding UI states; each collect subscribes to the
 * upstream and converts every emission through DeviceBindingStateCollector, with no filtering or
 * deduplication.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.data.local.entity.DeviceBindingUiState
import com.oblafen.ring.data.local.entity.DeviceEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceBindingStateFlow(
    private val upstream: Flow<DeviceEntity?>,
) : Flow<DeviceBindingUiState> {
    override suspend fun collect(collector: FlowCollector<DeviceBindingUiState>) {
        upstream.collect(DeviceBindingStateCollector(collector))
    }
}
