/*
 * Tells the device, through appRealSportFromDevice, to start (1) or stop (0) pushing sport data to
 * the phone, and does not wait for an acknowledgement. execute runs the call on the main
 * dispatcher and passes a callback that only logs the SDK's reply. It returns Success(true) as
 * soon as the call returns without throwing, and any exception becomes a retryable failure. Unlike
 * the appRealDataReport command's key, this deduplication key includes the on/off state, so ON and
 * OFF requests for the same device stay distinct.
 */
package com.oblafen.ring.data.ble.yucheng.commands

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.ble.command.RingCommandPriority
import com.oblafen.ring.data.ble.command.RingOperationType
import com.oblafen.ring.data.ble.command.RingResult
import com.yucheng.ycbtsdk.YCBTClient
import com.yucheng.ycbtsdk.response.BleDataResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 开启/关闭运动实时数据上报到手机（Real_UploadSport = 1536, 0x0600）。
 *
 * - 开启：appRealSportFromDevice(1)
 * - 关闭：appRealSportFromDevice(0)
 *
 * 指令发出即返回成功，是否生效以 RealData 回调为准。
 */
class YcRealUploadSportCommand(
    private val enabled: Boolean,
    private val deviceId: String,
    dispatcherProvider: DispatcherProvider
) : YcBaseCommand<Boolean>(dispatcherProvider, TAG) {

    companion object {
        private const val TAG = "YcRealUploadSportCmd"
    }

    override val name: String = "RealUploadSport(${if (enabled) "ON" else "OFF"})"
    override val sdkCall: String = formatSdkCall(
        "appRealSportFromDevice",
        if (enabled) "1" else "0"
    )
    override val operationType: RingOperationType = RingOperationType.DEVICE_SETTING
    override val priority: RingCommandPriority = RingCommandPriority.HIGH
    override val timeoutMillis: Long = 2000L
    override val deduplicationKey: String = dedupKey("real_upload_sport", deviceId, if (enabled) "on" else "off")

    override suspend fun execute(): RingResult<Boolean> = withContext(Dispatchers.Main) {
        try {
            val text = if (enabled) "开启" else "关闭"
            YCBTClient.appRealSportFromDevice(
                if (enabled) 1 else 0,
                object : BleDataResponse {
                    // This callback never changes the returned result, and it may run after
                    // execute has already returned Success.
                    override fun onDataResponse(type: Int, code: Float, data: HashMap<*, *>?) {
                        logI("<<< $text Real_UploadSport(1536) command callback: type=$type, code=$code, raw=$data")
                    }
                }
            )
            logI(">>> $text Real_UploadSport(1536) 指令已发出，是否生效以 RealData callback 为准")
            RingResult.Success(true)
        } catch (e: Exception) {
            logE("Real_UploadSport 调用异常", e)
            RingResult.Failed.error(
                message = e.message ?: "Real_UploadSport 调用失败",
                cause = e,
                retryable = true
            )
        }
    }
}
