/*
 * Reads the ring's blood pressure calibration values through the vendor SDK and returns them as a
 * raw key-value map. execute switches to the main thread, starts the SDK request and suspends
 * until the BleDataResponse callback resumes the coroutine. The callback logs every entry and
 * wraps the map in a Success. A null map becomes an empty map, so this command fails only when the
 * SDK call itself throws.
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
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 获取血压校准值命令
 *
 * 调用 YCBTClient.getBloodPressureCalibrationValue() 获取当前设备的血压校准参数。
 */
class YcGetBloodPressureCalibrationCommand(
    private val deviceId: String,
    dispatcherProvider: DispatcherProvider
) : YcBaseCommand<HashMap<*, *>>(dispatcherProvider, TAG) {

    override val name = "GetBloodPressureCalibration"
    override val sdkCall = formatSdkCall("getBloodPressureCalibrationValue")
    override val operationType = RingOperationType.DEVICE_QUERY
    override val priority = RingCommandPriority.LOWEST
    /**
     * 15000 ms, i.e. 15 seconds, allowed for this query.
     */
    override val timeoutMillis = 15000L
    /**
     * Keyed on a fixed prefix plus deviceId, so two calibration reads for the same device pass
     * identical arguments.
     */
    override val deduplicationKey: String = dedupKey("get_bp_calibration", deviceId)

    companion object {
        private const val TAG = "YcGetBpCalibCmd"
    }

    override suspend fun execute(): RingResult<HashMap<*, *>> {
        // The SDK request is started on Dispatchers.Main, not through the injected
        // dispatcherProvider.
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<RingResult<HashMap<*, *>>> { cont ->
                try {
                    YCBTClient.getBloodPressureCalibrationValue(object : BleDataResponse {
                        override fun onDataResponse(
                            dataType: Int,
                            code: Float,
                            data: HashMap<*, *>?
                        ) {
                            // Ignores a callback that arrives after cancellation or after the
                            // coroutine was already resumed; resuming a second time would throw.
                            if (!cont.isActive) return
                            logI("<<< getBloodPressureCalibration: dataType=$dataType, code=$code")
                            logI("<<< getBloodPressureCalibration raw data: $data")
                            data?.let {
                                // Logs each value with its runtime class name to show what types
                                // the device reports.
                                it.forEach { (key, value) ->
                                    logI("  [$key] = $value (type=${value?.javaClass?.simpleName})")
                                }
                            } ?: logI("  data is NULL")
                            // dataType and code are only logged, so any response resolves as
                            // Success, and null data becomes an empty HashMap.
                            cont.resume(RingResult.Success(data ?: HashMap<Any, Any>()))
                        }
                    })
                } catch (e: Exception) {
                    // Only exceptions thrown synchronously while starting the SDK call land here;
                    // they become a non-retryable failure, with a fixed fallback text when the
                    // exception has no message.
                    logE("getBloodPressureCalibrationValue 调用异常", e)
                    // The guard keeps a cancelled coroutine from being resumed.
                    if (cont.isActive) {
                        cont.resume(
                            RingResult.Failed.error(
                                e.message ?: "获取失败",
                                cause = e,
                                retryable = false
                            )
                        )
                    }
                }
            }
        }
    }
}
