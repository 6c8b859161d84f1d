/*
 * Bridges the settingHandWear listener callback back into the suspended
 * YcSettingHandWearCommand.execute.
 */
package com.oblafen.ring.data.ble.yucheng.commands

import com.oblafen.ring.data.ble.command.RingResult
import com.yucheng.ycbtsdk.response.BleDataResponse
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * 设置左右手响应回调
 *
 * code 或 dataType 为 0 视为设置成功
 */
internal class YcSettingHandWearResponse(
    private val cont: CancellableContinuation<RingResult<Boolean>>,
    private val command: YcSettingHandWearCommand
) : BleDataResponse {
    override fun onDataResponse(dataType: Int, code: Float, data: java.util.HashMap<*, *>?) {
        // A callback arriving after cancellation or an earlier resume is dropped.
        if (!cont.isActive) return
        // Counts as success when code truncates to 0 or dataType is 0. For example, dataType 1
        // with code 1.0f yields Success(false), so a device rejection never becomes a Failed
        // result.
        val success = code.toInt() == 0 || dataType == 0
        command.logI("<<< settingHandWear: ${if (success) "成功" else "失败"} (dataType=$dataType, code=$code)")
        cont.resume(RingResult.Success(success))
    }
}
