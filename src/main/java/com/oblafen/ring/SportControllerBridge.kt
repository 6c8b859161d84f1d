/*
 * Feeds BLE connection and active-sport-guard changes into the sport controller connection
 * collector.
 */
package com.oblafen.ring

import com.oblafen.ring.data.ble.contract.RingBleClient
import kotlinx.coroutines.flow.combine

internal suspend fun RingApp.startSportControllerBleBridge(client: RingBleClient) {
    // Recomputes on each change to either flow once both have emitted, and suspends until
    // cancelled.
    combine(
        client.connectionState,
        activeSportGuard.state,
        ::isSportBleConnected
    ).collect(SportControllerConnectionCollector(this))
}
