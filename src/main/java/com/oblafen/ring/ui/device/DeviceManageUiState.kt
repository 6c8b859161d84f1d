/*
 * Immutable state for the device-management screen: the device entity, connection flag, display
 * name, last sync time and a pending toast message.
 */
package com.oblafen.ring.ui.device

import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.local.entity.DeviceEntity

data class DeviceManageUiState(
    val device: DeviceEntity? = null,
    val isConnected: Boolean = false,
    val deviceName: String =
        RingApp.instance?.getString(R.string.profile_default_device_name) ?: "Smart Ring",
    val lastSyncAt: Long? = null,
    val toastMessage: String? = null
)
