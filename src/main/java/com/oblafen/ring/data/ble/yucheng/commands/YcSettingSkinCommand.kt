/*
 * Sends one skin-colour value to the ring through the YCBTClient SDK and turns the SDK's
 * asynchronous callback into a suspending RingResult. The class gives its YcSettingCommand base a
 * name, an sdkCall description and a deduplicationKey. Its execute method switches to the main
 * thread, starts the SDK call and waits until either the callback or a synchronous exception
 * resumes it.
 */
package com.oblafen.ring.data.ble.yucheng.commands

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.ble.command.RingResult
import com.yucheng.ycbtsdk.YCBTClient
import com.yucheng.ycbtsdk.response.BleDataResponse
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 设置肤色 — `YCBTClient.settingSkin(int skinColor, BleDataResponse)`.
 */
class YcSettingSkinCommand(
    private val skinColor: Int,
    private val deviceId: String,
    dispatcherProvider: DispatcherProvider
) : YcSettingCommand<Boolean>(dispatcherProvider, TAG) {

    override val name: String = "SettingSkin"
    override val sdkCall: String = formatSdkCall("settingSkin", "skinColor=$skinColor")
    /**
     * The key is built only from the prefix and deviceId. Two commands with different skinColor
     * values for the same device therefore produce the same key.
     */
    override val deduplicationKey: String = dedupKey("setting_skin", deviceId)

    override suspend fun execute(): RingResult<Boolean> = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { continuation ->
            try {
                // A reply with code 3 and dataType 0 counts as success. Only when both are
                // non-zero, for example code 3 and dataType 2, does this resume with
                // Success(false), and it still does not return a Failed result.
                YCBTClient.settingSkin(skinColor, BleDataResponse { dataType, code, data ->
                    if (!continuation.isActive) return@BleDataResponse
                    // 任一为 0 即视为成功
                    val success = code.toInt() == 0 || dataType == 0
                    logI("<<< settingSkin: ${if (success) "成功" else "失败"} (skinColor=$skinColor, dataType=$dataType, code=$code, raw=$data)")
                    continuation.resume(RingResult.Success(success))
                })
            } catch (e: Exception) {
                logE("settingSkin 调用异常", e)
                if (continuation.isActive) continuation.resume(RingResult.Failed.error(e.message ?: "设置肤色失败", cause = e, retryable = false))
            }
        }
    }

    companion object {
        private const val TAG = "YcSettingSkinCmd"
    }
}
