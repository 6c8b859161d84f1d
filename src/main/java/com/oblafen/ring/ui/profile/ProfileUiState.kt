/*
 * Holds one snapshot of what the profile UI displays: the account, the ring's connection and
 * device details, the grouped entries, and busy flags for log upload, version check and logout.
 */
package com.oblafen.ring.ui.profile

import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.domain.user.UserAccount

/**
 * Every field has a default (a guest with no device, nothing loading), so ProfileUiState() alone
 * is a valid starting state, and copy changes single fields.
 */
data class ProfileUiState(
    val user: UserAccount? = null,
    val connectionState: BleConnectionState = BleConnectionState.Idle,
    val isLoading: Boolean = false,
    val isGuest: Boolean = true,
    val boundEmail: String? = null,
    val deviceName: String = "",
    val deviceMacAddress: String? = null,
    val deviceFirmwareVersion: String? = null,
    val isDeviceConnected: Boolean = false,
    val groups: List<ProfileGroup> = emptyList(),
    val isUploadingLogs: Boolean = false,
    val isCheckingAppVersion: Boolean = false,
    val isLoggingOut: Boolean = false,
    val toastMessage: String? = null,
)
