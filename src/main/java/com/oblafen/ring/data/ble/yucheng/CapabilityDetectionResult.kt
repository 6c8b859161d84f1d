/*
 * Outcome of probing one capability function: its detected state, plus an error message when the
 * probe could not decide.
 */
package com.oblafen.ring.data.ble.yucheng

import com.oblafen.ring.data.ble.model.CapabilityFunction
import com.oblafen.ring.data.ble.model.CapabilityState

data class CapabilityDetectionResult(
    val function: CapabilityFunction,
    val state: CapabilityState,
    val error: String? = null,
)
