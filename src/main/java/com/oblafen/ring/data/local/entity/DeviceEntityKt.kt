@file:JvmName("DeviceEntityKt")

package com.oblafen.ring.data.local.entity

/**
 * A null entity means no device at all.
 */
fun DeviceEntity?.bindingUiState(): DeviceBindingUiState {
    return when {
        this == null -> DeviceBindingUiState.NoDevice
        isBound -> DeviceBindingUiState.Bound
        else -> DeviceBindingUiState.Unbound
    }
}

// Prefers the MAC address, falling back to the device id when the MAC is blank.
val DeviceEntity.resolvedDeviceId: String
    get() = macAddress.ifBlank { deviceId }

/**
 * Non-blank ids in order deviceId, macAddress, with no repeats. resolvedDeviceId always repeats
 * one of them. Empty when both are blank.
 */
fun DeviceEntity.syncLookupIds(): List<String> {
    return listOf(deviceId, macAddress, resolvedDeviceId)
        .filter { it.isNotBlank() }
        .distinct()
}
