/*
 * Delegates to bleClient.getDeviceUserConfig and returns its untyped HashMap result as is.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.data.ble.command.RingResult
import java.util.HashMap

/**
 * 读取当前设备的用户配置。
 */
suspend fun DebugViewModel.userConfigResult(): RingResult<HashMap<*, *>?> {
    return bleClient.getDeviceUserConfig()
}
