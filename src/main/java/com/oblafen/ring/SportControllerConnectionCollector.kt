/*
 * Mirrors controller connection readiness into shared app state and clears stale realtime data on
 * disconnect.
 */
package com.oblafen.ring

import kotlinx.coroutines.flow.FlowCollector

internal class SportControllerConnectionCollector(
    private val app: RingApp
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        app.sportControllerConnectionReady.value = value
        if (!value) {
            app.sportControllerRealtimeData.value = null
        }
    }
}
