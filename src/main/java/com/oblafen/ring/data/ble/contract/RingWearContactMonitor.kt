/*
 * Exposes wear contact state as a StateFlow and offers a reset call.
 */
package com.oblafen.ring.data.ble.contract

import kotlinx.coroutines.flow.StateFlow

interface RingWearContactMonitor {
    val state: StateFlow<WearContactState>

    fun reset()
}
