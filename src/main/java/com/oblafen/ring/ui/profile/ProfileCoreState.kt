package com.oblafen.ring.ui.profile

import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.local.entity.DeviceEntity
import com.oblafen.ring.domain.user.UserAccount

/**
 * 个人中心核心状态
 */
internal data class ProfileCoreState(
    val user: UserAccount?,
    val boundEmail: String?,
    val rawConnState: Int,
    val connState: BleConnectionState,
    val boundDevice: DeviceEntity?,
    val isUploadingLogs: Boolean,
    val isCheckingAppVersion: Boolean,
    val isLoggingOut: Boolean,
)
