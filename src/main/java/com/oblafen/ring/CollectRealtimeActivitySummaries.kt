/*
 * Logs the start, then passes each realtime activity summary the BLE client emits to a
 * RealtimeActivitySummaryCollector.
 */
package com.oblafen.ring

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.RingBleClient

internal suspend fun RingApp.collectRealtimeActivitySummaries(client: RingBleClient) {
    AppLogger.i("RingApp", "realtime activity summary collector started")
    client.realtimeActivitySummaries.collect(RealtimeActivitySummaryCollector(this))
}
