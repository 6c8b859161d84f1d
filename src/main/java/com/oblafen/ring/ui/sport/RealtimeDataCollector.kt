/*
 * Flow collector that writes each emitted realtime sample into realtimeData, replacing the
 * previous value so Compose readers see the latest one.
 */
package com.oblafen.ring.ui.sport

import androidx.compose.runtime.MutableState
import com.oblafen.ring.data.ble.model.SportRealtimeData
import kotlinx.coroutines.flow.FlowCollector

internal class RealtimeDataCollector(
    private val realtimeData: MutableState<SportRealtimeData>,
) : FlowCollector<SportRealtimeData> {
    override suspend fun emit(value: SportRealtimeData) {
        realtimeData.value = value
    }
}
