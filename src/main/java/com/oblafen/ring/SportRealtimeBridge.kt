/*
 * Pipes the BLE client's sport realtime data into SportRealtimeCollector until cancelled.
 */
package com.oblafen.ring

import com.oblafen.ring.data.ble.contract.RingBleClient

internal suspend fun RingApp.collectSportRealtimeData(client: RingBleClient) {
    client.sportRealtimeData.collect(SportRealtimeCollector(this))
}
