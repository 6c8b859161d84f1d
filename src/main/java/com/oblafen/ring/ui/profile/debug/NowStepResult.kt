/*
 * Delegates to bleClient.getNowStep and returns its RingResult, whose payload may be null.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.model.BleNowStep

/**
 * 读取设备实时计步。
 */
suspend fun DebugViewModel.nowStepResult(): RingResult<BleNowStep?> {
    return bleClient.getNowStep()
}
