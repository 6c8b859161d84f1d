/*
 * Turns the SDK's settingGoal callback into the result of the suspended
 * YcSettingGoalCommand.execute, resuming its continuation at most once.
 */
package com.oblafen.ring.data.ble.yucheng.commands

import com.oblafen.ring.data.ble.command.RingResult
import com.yucheng.ycbtsdk.response.BleDataResponse
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * 设置目标响应回调
 *
 * code 或 dataType 为 0 视为设置成功
 */
internal class YcSettingGoalResponse(
    private val cont: CancellableContinuation<RingResult<Boolean>>,
    private val command: YcSettingGoalCommand
) : BleDataResponse {
    override fun onDataResponse(dataType: Int, code: Float, data: java.util.HashMap<*, *>?) {
        if (!cont.isActive) return
        // Either check is enough: code 0.6f truncates to 0 and passes, and code 3.0f with dataType
        // 0 passes. Code 3.0f with dataType 5 gives false, which is still wrapped in Success
        // rather than Failed, and data is never read.
        val success = code.toInt() == 0 || dataType == 0
        command.logI("<<< settingGoal(${command.goalName}): ${if (success) "成功" else "失败"} (dataType=$dataType, code=$code)")
        cont.resume(RingResult.Success(success))
    }
}
