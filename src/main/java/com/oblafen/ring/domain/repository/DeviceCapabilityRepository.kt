/*
 * Declares how a device's capability map is observed, read from cache, loaded or detected,
 * rechecked and stored, with one state per capability function.
 */
package com.oblafen.ring.domain.repository

import com.oblafen.ring.data.ble.model.CapabilityFunction
import com.oblafen.ring.data.ble.model.CapabilityState

import kotlinx.coroutines.flow.Flow

interface DeviceCapabilityRepository {
    fun observeCapabilities(deviceId: String): Flow<Map<CapabilityFunction, CapabilityState>>

    /**
     * Does not suspend and returns null, where the suspending getters below always hand back a
     * map.
     */
    fun getCachedCapabilities(deviceId: String): Map<CapabilityFunction, CapabilityState>?

    suspend fun getCapabilities(deviceId: String): Map<CapabilityFunction, CapabilityState>

    suspend fun loadOrDetect(deviceId: String): Map<CapabilityFunction, CapabilityState>

    suspend fun recheckAndPersist(deviceId: String): Map<CapabilityFunction, CapabilityState>

    suspend fun isSupported(deviceId: String, function: CapabilityFunction): Boolean

    suspend fun hasDetected(deviceId: String): Boolean
}
