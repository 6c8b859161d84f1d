/*
 * Flow collector that hands each sport monitoring heartbeat to the app for persistence.
 */
package com.oblafen.ring

import com.oblafen.ring.data.ble.model.SportMonitoringHeartbeat
import kotlinx.coroutines.flow.FlowCollector

class SportMonitoringHeartbeatCollector(
    private val app: RingApp
) : FlowCollector<SportMonitoringHeartbeat> {
    override suspend fun emit(value: SportMonitoringHeartbeat) {
        // The next heartbeat waits until this call returns.
        app.persistSportMonitoringHeartbeat(value)
    }
}
