/*
 * Reads the device's user configuration through the vendor SDK and returns the raw key-value map.
 * execute moves to the main thread, issues the SDK request and suspends until its BleDataResponse
 * callback resumes the coroutine. Unlike the blood pressure calibration read, a null map here is
 * reported as a non-retryable failure carrying the dataType. A non-null map, even an empty one,
 * counts as success. Exceptions thrown while starting the request also end as non-retryable
 * failures.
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
 * 获取设备用户配置命令
 *
 * 调用 YCBTClient.getDeviceUserConfig() 获取设备用户配置信息。
 * 返回空数据时视为失败。
 */
class YcGetDeviceUserConfigCommand(
    private val deviceId: String,
    dispatcherProvider: DispatcherProvider
) : YcBaseCommand<HashMap<*, *>>(dispatcherProvider, TAG) {

    override val name = "GetDeviceUserConfig"
    override val sdkCall = formatSdkCall("getDeviceUserConfig")
    override val operationType = RingOperationType.DEVICE_QUERY
    override val priority = RingCommandPriority.LOWEST
    /**
     * 15000 ms, i.e. 15 seconds, allowed for this query.
     */
    override val timeoutMillis = 15000L
    /**
     * Keyed on a fixed prefix plus deviceId, so repeated user-config reads for the same device
     * pass identical arguments.
     */
    override val deduplicationKey: String = dedupKey("get_user_config", deviceId)

    companion object {
        private const val TAG = "YcGetUserConfigCmd"
    }

    override suspend fun execute(): RingResult<HashMap<*, *>> {
        // The SDK request is started on Dispatchers.Main rather than through the injected
        // dispatcherProvider.
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<RingResult<HashMap<*, *>>> { cont ->
                try {
                    YCBTClient.getDeviceUserConfig(object : BleDataResponse {
                        override fun onDataResponse(
                            dataType: Int,
                            code: Float,
                            data: HashMap<*, *>?
                        ) {
                            // Drops a late callback after cancellation or an earlier resume, since
                            // a second resume would throw.
                            if (!cont.isActive) return
                            logI("<<< getDeviceUserConfig: dataType=$dataType, code=$code")
                            logI("<<< getDeviceUserConfig raw data: $data")
                            // Only null triggers failure here; the numeric code is logged but
                            // never checked, so a non-null map passes with any code.
                            if (data == null) {
                                logE("getDeviceUserConfig 返回空数据: dataType=$dataType, code=$code")
                                // The return keeps the callback from falling through to the
                                // Success resume below, so the continuation resumes exactly once.
                                cont.resume(RingResult.Failed.error("设备用户配置为空", dataType, retryable = false))
                                return
                            }
                            // Logs each entry with its runtime class name to show the shape of the
                            // configuration.
                            data.forEach { (key, value) ->
                                logI("  [$key] = $value (type=${value?.javaClass?.simpleName})")
                            }
                            cont.resume(RingResult.Success(data))
                        }
                    })
                } catch (e: Exception) {
                    // Catches only exceptions thrown synchronously while registering the callback;
                    // the result is a non-retryable failure with a fallback text when the message
                    // is null.
                    logE("getDeviceUserConfig 调用异常", e)
                    // Resumes only if the coroutine is still waiting.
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
