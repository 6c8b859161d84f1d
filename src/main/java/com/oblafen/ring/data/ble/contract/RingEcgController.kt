/*
 * Defines ECG control: suspend start and stop, non-suspending reset and forceStop, and
 * handleRealData for incoming raw maps.
 */
package com.oblafen.ring.data.ble.contract

import com.oblafen.ring.core.common.Result
import kotlinx.coroutines.flow.StateFlow

interface RingEcgController {
    val state: StateFlow<EcgMeasurementState>

    suspend fun start(): Result<Unit>
    suspend fun stop(): Result<Unit>
    fun reset()
    fun forceStop(error: String? = null)
    fun handleRealData(dataType: Int, dataMap: HashMap<*, *>?)
}
