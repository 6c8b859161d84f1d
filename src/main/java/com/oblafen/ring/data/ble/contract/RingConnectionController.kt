/*
 * Defines connection handling for one ring: connect by device ID, reconnect without one,
 * disconnect, and expose the connection state through a StateFlow.
 */
package com.oblafen.ring.data.ble.contract

import com.oblafen.ring.core.common.Result
import com.oblafen.ring.data.ble.model.BleConnectionState
import kotlinx.coroutines.flow.StateFlow

interface RingConnectionController {
    val state: StateFlow<BleConnectionState>
    val currentDeviceId: String?

    suspend fun connect(deviceId: String): Result<Unit>
    suspend fun reconnect(): Result<Unit>
    fun markConnectionTimeout(reason: String)
    fun refreshSdkConnectionState(reason: String): BleConnectionState
    suspend fun disconnect(): Result<Unit>
}
