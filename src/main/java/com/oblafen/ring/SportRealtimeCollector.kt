/*
 * Publishes realtime sport data to the app only while the sport controller connection is ready.
 */
package com.oblafen.ring

import com.oblafen.ring.data.ble.model.SportRealtimeData
import kotlinx.coroutines.flow.FlowCollector

class SportRealtimeCollector(
    private val app: RingApp
) : FlowCollector<SportRealtimeData?> {
    override suspend fun emit(value: SportRealtimeData?) {
        // When not ready, null is written instead, which clears any earlier reading.
        app.sportControllerRealtimeData.value = if (app.sportControllerConnectionReady.value) value else null
    }
}
