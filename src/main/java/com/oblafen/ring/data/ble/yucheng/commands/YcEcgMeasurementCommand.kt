/*
 * Starts or stops an ECG test on the ring, chosen by the start flag, and turns the SDK's callback
 * into a suspending result. The flag picks the name, the sdkCall text, the timeout and the dedup
 * key suffix, so a start and a stop for the same device never share a key. execute moves to the
 * main dispatcher and passes one callback to whichever SDK call applies. The callback resumes with
 * Success(type == 0), and an exception thrown by the call becomes a non-retryable failure.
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
 * 心电测量指令。
 *
 * **SDK 调用**：
 *  - SDK-CALL: appEcgTestStart（开始 ECG）
 *  - SDK-CALL: appEcgTestEnd（停止 ECG）
 *
 * 这里只发启停指令，并返回启停结果。
 */
class YcEcgMeasurementCommand(
    private val start: Boolean,
    private val deviceId: String,
    dispatcherProvider: DispatcherProvider
) : YcBaseCommand<Boolean>(dispatcherProvider, TAG) {

    override val name: String = "ECG(${if (start) "start" else "stop"})"

    override val sdkCall: String = formatSdkCall(
        if (start) "appEcgTestStart" else "appEcgTestEnd"
    )

    override val operationType: RingOperationType = RingOperationType.MEASURE_ECG

    /**
     * A start gets 15 000 ms and a stop gets 8 000 ms.
     */
    override val timeoutMillis: Long = if (start) 15_000L else 8_000L

    override val priority: RingCommandPriority = RingCommandPriority.HIGH

    override val deduplicationKey: String =
        dedupKey("ecg_measurement", deviceId, if (start) "start" else "stop")

    override suspend fun execute(): RingResult<Boolean> = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine<RingResult<Boolean>> { continuation ->
            try {
                // The early return on an inactive continuation keeps a late callback, after
                // cancellation or timeout, from resuming again.
                val callback = BleDataResponse { type, errorCode, data ->
                    if (!continuation.isActive) return@BleDataResponse
                    // A non-zero type still yields Success(false), not Failed, so failure shows
                    // only in the Boolean.
                    val success = type == 0
                    val action = if (start) "start" else "stop"
                    logI("<<< ECG $action: ${"成功" .takeIf { success } ?: "失败"} (type=$type, code=$errorCode, data=${data})")
                    continuation.resume(RingResult.Success(success))
                }
                if (start) YCBTClient.appEcgTestStart(callback) else YCBTClient.appEcgTestEnd(callback)
            } catch (e: Exception) {
                logE("Exception executing ECG command", e)
                // The guard stops a second resume if the callback already completed the
                // continuation before the exception.
                if (continuation.isActive) {
                    continuation.resume(
                        RingResult.Failed.error(
                            message = e.message ?: "Unknown error",
                            cause = e,
                            retryable = false
                        )
                    )
                }
            }
        }
    }

    companion object {
        private const val TAG = "YcEcgMeasurementCmd"
    }
}
