/*
 * Extension on DebugViewModel that delegates to bleClient and returns its RingResult as is,
 * without unwrapping it.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.data.ble.command.RingResult
import java.util.HashMap

/**
 * 读取当前设备的血压校准参数。
 */
suspend fun DebugViewModel.bpCalibrationResult(): RingResult<HashMap<*, *>?> {
    return bleClient.getBloodPressureCalibration()
}
