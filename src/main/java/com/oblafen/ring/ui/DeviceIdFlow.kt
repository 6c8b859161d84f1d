/*
 * Turns a device-entity flow into a flow of resolved device IDs by collecting the upstream through
 * DeviceIdCollector.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.data.local.entity.DeviceEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceIdFlow(
    private val upstream: Flow<DeviceEntity?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(DeviceIdCollector(collector))
    }
}
