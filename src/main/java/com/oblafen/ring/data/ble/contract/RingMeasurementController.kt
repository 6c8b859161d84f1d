/*
 * Defines spot measurement control where a single StateFlow serves every MeasurementType, and
 * start and stop each take the type.
 */
package com.oblafen.ring.data.ble.contract

import com.oblafen.ring.core.common.Result
import kotlinx.coroutines.flow.StateFlow

interface RingMeasurementController {
    val state: StateFlow<MeasurementState>
    suspend fun start(type: MeasurementType): Result<Unit>
    suspend fun stop(type: MeasurementType): Result<Unit>
    fun reset()
}
