/*
 * Converts each numeric connection-status value into a boolean that says whether the given status
 * object counts it as connected.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.data.ble.BleConnectionStatus
import kotlinx.coroutines.flow.FlowCollector

internal class BleConnectedCollector(
    private val collector: FlowCollector<Boolean>,
    private val status: BleConnectionStatus,
) : FlowCollector<Number> {
    override suspend fun emit(value: Number) {
        // The value is converted with toInt before the check, so any fractional part is dropped.
        collector.emit(status.isConnected(value.toInt()))
    }
}
