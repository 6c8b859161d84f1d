/*
 * Flow collector that hands each emitted realtime activity summary to the app to persist, one
 * value per emit call.
 */
package com.oblafen.ring

import com.oblafen.ring.data.ble.model.BleRealtimeActivitySummary
import kotlinx.coroutines.flow.FlowCollector

internal class RealtimeActivitySummaryCollector(
    private val app: RingApp,
) : FlowCollector<BleRealtimeActivitySummary> {
    override suspend fun emit(value: BleRealtimeActivitySummary) {
        app.persistRealtimeActivitySummary(value)
    }
}
