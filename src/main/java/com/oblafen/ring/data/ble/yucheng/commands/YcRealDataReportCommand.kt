/*
 * Sends one appRealDataReport request that turns the device's real-time sport reporting on or off,
 * then suspends until the SDK answers. The first argument is 1 when enabled and 0 when disabled,
 * the second is fixed at 1, and the third (protocol) is fixed at 2. sdkCall formats these same
 * three values as text. execute switches to the main dispatcher, passes a BleDataResponse to
 * invokeSdk, and resumes the coroutine from that callback. If the call throws, the coroutine
 * resumes with a retryable failure instead.
 */
package com.oblafen.ring.data.ble.yucheng.commands

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.ble.command.RingCommandPriority
import com.oblafen.ring.data.ble.command.RingOperationType
import com.oblafen.ring.data.ble.command.RingResult
import com.yucheng.ycbtsdk.YCBTClient
import com.yucheng.ycbtsdk.response.BleDataResponse
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 运动实时上报模式控制命令。
 *
 * [enabled] = true 表示 appRealDataReport(1, 1, 2) 恢复实时上报；
 * [enabled] = false 表示 appRealDataReport(0, 1, 2) 关闭实时上报。
 *
 * 命令挂起直到 SDK 的 onDataResponse 回调返回，type == 0 视为成功。
 */
class YcRealDataReportCommand(
    private val deviceId: String,
    val enabled: Boolean,
    dispatcherProvider: DispatcherProvider,
    /**
     * SDK 调用转发。默认转发到真实 `YCBTClient.appRealDataReport(type, open, protocol, callback)`；
     * 可注入替身以替换 `YCBTClient` 的静态入口。
     */
    private val invokeSdk: (type: Int, open: Int, protocol: Int, callback: BleDataResponse) -> Unit = { type, open, protocol, callback ->
        YCBTClient.appRealDataReport(type, open, protocol, callback)
    }
) : YcBaseCommand<Boolean>(dispatcherProvider, TAG) {

    companion object {
        private const val TAG = "YcRealDataReportCmd"
        /** 开启实时上报时的模式值 */
        private const val TYPE_REAL_TIME_REPORT = 1
        /** 关闭实时上报时的模式值 */
        private const val STATE_STABLE = 0
        /** 协议参数固定为 2 */
        private const val PROTOCOL_VERSION = 2
    }

    override val requiresConnected: Boolean = false
    override val name: String = "RealDataReport(${if (enabled) "ON" else "OFF"})"
    override val sdkCall: String = formatSdkCall(
        "appRealDataReport",
        (if (enabled) TYPE_REAL_TIME_REPORT else STATE_STABLE).toString(),
        "1",
        PROTOCOL_VERSION.toString()
    )
    override val operationType: RingOperationType = RingOperationType.REALTIME_SPORT
    override val priority: RingCommandPriority = RingCommandPriority.HIGH
    override val timeoutMillis: Long = 2000L
    // The key holds only the device id, not the on/off state, so an ON request and an OFF request
    // for the same device share one key.
    override val deduplicationKey: String = dedupKey("real_data_report", deviceId)

    override suspend fun execute(): RingResult<Boolean> = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            try {
                invokeSdk(
                    if (enabled) TYPE_REAL_TIME_REPORT else STATE_STABLE,
                    1,
                    PROTOCOL_VERSION,
                    object : BleDataResponse {
                        override fun onDataResponse(type: Int, code: Float, data: HashMap<*, *>?) {
                            // If the continuation is no longer active, for example after
                            // cancellation or after an earlier callback, this callback is dropped
                            // and does not resume it a second time.
                            if (!cont.isActive) return
                            val isSuccess = type == 0
                            logI("<<< ${if (enabled) "恢复" else "关闭"}运动实时上报: ${if (isSuccess) "成功" else "失败"} (type=$type, code=$code, raw=$data)")
                            // Any callback that gets this far yields Success, and the payload
                            // tells the outcome: type=0 gives Success(true), while type=1 gives
                            // Success(false).
                            cont.resume(RingResult.Success(isSuccess))
                        }
                    }
                )
            } catch (e: Exception) {
                logE("恢复运动实时上报调用异常", e)
                // The callback may already have resumed the continuation before the exception, so
                // the failure is delivered only if it is still active.
                if (cont.isActive) {
                    cont.resume(RingResult.Failed.error(
                        e.message ?: "${if (enabled) "恢复" else "关闭"}运动实时上报失败",
                        cause = e,
                        retryable = true
                    ))
                }
            }
        }
    }
}
