/*
 * Turns a numeric status flow into a boolean connected flow; each collect call collects the
 * upstream again and maps every value through BleConnectedCollector.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.data.ble.BleConnectionStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BleConnectedFlow(
    private val upstream: Flow<Number>,
    private val status: BleConnectionStatus,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(BleConnectedCollector(collector, status))
    }
}
