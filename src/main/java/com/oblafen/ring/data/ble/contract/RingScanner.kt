/*
 * Defines BLE scanning with suspend start and stop, an active-scan flag, and the discovered device
 * list.
 */
package com.oblafen.ring.data.ble.contract

import com.oblafen.ring.core.common.Result
import com.oblafen.ring.data.ble.model.BleScanDevice
import kotlinx.coroutines.flow.StateFlow

interface RingScanner {
    val scanning: StateFlow<Boolean>
    val devices: StateFlow<List<BleScanDevice>>
    suspend fun start(): Result<Unit>
    suspend fun stop(): Result<Unit>
}
