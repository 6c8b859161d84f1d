/*
 * Replaces detected capabilities with a fixed map for one specific device address; every other
 * device keeps whatever capabilities were detected.
 */
package com.oblafen.ring.data.ble.model

import com.oblafen.ring.core.common.MacAddressNormalizer

object RingCapabilityPolicy {
    private const val FIXED_CAPABILITY_DEVICE_MAC = "0A:1B:2C:3D:4E:5F"

    private val basicFunctions = setOf(
        CapabilityFunction.HEART_RATE,
        CapabilityFunction.SLEEP,
        CapabilityFunction.STEPS,
        CapabilityFunction.SPORT
    )

    // The fixed device supports only the basic functions; other devices have no fixed set.
    fun fixedCapabilities(deviceId: String): Map<CapabilityFunction, CapabilityState>? {
        if (MacAddressNormalizer.normalize(deviceId) != FIXED_CAPABILITY_DEVICE_MAC) return null
        // Covers every entry, so functions outside the basic set are marked UNSUPPORTED rather
        // than left out.
        return CapabilityFunction.entries.associateWith { function ->
            if (function in basicFunctions) CapabilityState.SUPPORTED else CapabilityState.UNSUPPORTED
        }
    }

    fun effectiveCapabilities(
        deviceId: String,
        detected: Map<CapabilityFunction, CapabilityState>
    ): Map<CapabilityFunction, CapabilityState> {
        // The fixed map wins entirely; detected values are ignored for that device.
        return fixedCapabilities(deviceId) ?: detected
    }
}
