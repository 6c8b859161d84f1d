/*
 * Sends height, weight, sex and age to the ring through YCBTClient.settingUserInfo and turns the
 * SDK's single callback into a RingResult<Boolean>. It uses the same pattern as the other setting
 * commands: name, sdkCall and deduplicationKey describe the command to the YcSettingCommand base.
 * The execute method switches to the main dispatcher and suspends until the callback arrives or
 * the call throws.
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
 * 设置用户信息命令
 * YCBTClient.settingUserInfo(height, weight, sex, age, callback)
 */
class YcSettingUserInfoCommand(
    private val height: Int,
    private val weight: Int,
    private val sex: Int,
    private val age: Int,
    private val deviceId: String,
    dispatcherProvider: DispatcherProvider
) : YcSettingCommand<Boolean>(dispatcherProvider, TAG) {

    override val name: String = "SettingUserInfo"
    override val sdkCall: String = formatSdkCall("settingUserInfo",
        "height=$height", "weight=$weight", "sex=$sex", "age=$age")
    /**
     * Only deviceId varies this key. Updated height or weight values for the same device yield the
     * same key.
     */
    override val deduplicationKey: String = dedupKey("setting_user_info", deviceId)

    override suspend fun execute(): RingResult<Boolean> {
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { continuation ->
                try {
                    // The isActive check at the top of the callback drops any reply that arrives
                    // after cancellation, or after an earlier reply has already resumed the
                    // continuation. Resuming twice would throw IllegalStateException. A reply with
                    // resultCode 0 and dataType 7 still gives Success(true).
                    YCBTClient.settingUserInfo(height, weight, sex, age, BleDataResponse { dataType, resultCode, resultData ->
                        if (!continuation.isActive) return@BleDataResponse
                        // 任一为 0 即视为成功
                        val success = resultCode.toInt() == 0 || dataType == 0
                        logI("<<< settingUserInfo: ${if (success) "成功" else "失败"} (height=$height, weight=$weight, sex=$sex, age=$age, dataType=$dataType, code=$resultCode, raw=$resultData)")
                        continuation.resume(RingResult.Success(success))
                    })
                } catch (e: Exception) {
                    logE("settingUserInfo 调用异常", e)
                    // This guard matters if the coroutine was cancelled while the SDK call was
                    // still running.
                    if (continuation.isActive) {
                        continuation.resume(RingResult.Failed.error(e.message ?: "设置失败", cause = e, retryable = false))
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "YcSettingUserInfoCmd"
    }
}
