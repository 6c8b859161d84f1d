/*
 * Persists every sport monitoring heartbeat the BLE client emits, logging once when collection
 * begins.
 */
package com.oblafen.ring

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.RingBleClient

internal suspend fun RingApp.startSportMonitoringHeartbeatCollectorIfReady(client: RingBleClient) {
    AppLogger.i("RingApp", "sport monitoring heartbeat collector started")
    // collect suspends for as long as the flow runs, so the calling coroutine stays here.
    client.sportMonitoringHeartbeats.collect(SportMonitoringHeartbeatCollector(this))
}
