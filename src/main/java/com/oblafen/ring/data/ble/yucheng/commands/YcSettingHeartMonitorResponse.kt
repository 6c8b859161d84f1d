/*
 * Delivers the settingHeartMonitor callback result to the suspended
 * YcSettingHeartMonitorCommand.execute.
 */
package com.oblafen.ring.data.ble.yucheng.commands

import com.oblafen.ring.data.ble.command.RingResult
import com.yucheng.ycbtsdk.response.BleDataResponse
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * 心率监测设置响应回调
 *
 * code 或 dataType 为 0 视为设置成功
 */
internal class YcSettingHeartMonitorResponse(
    private val cont: CancellableContinuation<RingResult<Boolean>>,
    private val command: YcSettingHeartMonitorCommand
) : BleDataResponse {
    override fun onDataResponse(dataType: Int, code: Float, data: java.util.HashMap<*, *>?) {
        // Callbacks are ignored once the continuation is cancelled or already resumed, because
        // resuming it a second time would throw.
        if (!cont.isActive) return
        // Truncation makes code 0.9f count as 0, and dataType 0 also counts as success. The
        // Boolean goes inside Success, so false comes back as a completed call carrying false.
        val success = code.toInt() == 0 || dataType == 0
        command.logI("<<< settingHeartMonitor: ${if (success) "成功" else "失败"} (dataType=$dataType, code=$code)")
        cont.resume(RingResult.Success(success))
    }
}
