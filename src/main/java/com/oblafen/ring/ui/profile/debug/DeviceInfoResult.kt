/*
 * Delegates to bleClient and returns the common Result type instead of a RingResult.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.core.common.Result
import com.oblafen.ring.data.ble.model.BleDeviceInfo

/**
 * 读取设备基础信息。
 */
suspend fun DebugViewModel.deviceInfoResult(): Result<BleDeviceInfo> {
    return bleClient.readDeviceInfo()
}
