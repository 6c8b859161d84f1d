/*
 * Maps each emitted device entity to its resolved device ID for the downstream collector.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.data.local.entity.DeviceEntity
import com.oblafen.ring.data.local.entity.resolvedDeviceId
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceIdCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<DeviceEntity?> {
    override suspend fun emit(value: DeviceEntity?) {
        // A null entity yields a null ID rather than being dropped.
        collector.emit(value?.resolvedDeviceId)
    }
}
