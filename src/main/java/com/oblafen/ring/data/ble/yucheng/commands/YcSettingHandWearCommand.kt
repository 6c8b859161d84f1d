/*
 * Sends the wearing hand to the ring through the SDK's settingHandWear call and suspends until the
 * matching YcSettingHandWearResponse resumes the coroutine. execute runs the call on the main
 * dispatcher and hands the continuation to the listener. An exception thrown while issuing the
 * call is logged and turned into a failed result.
 */
package com.oblafen.ring.data.ble.yucheng.commands

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.ble.command.RingResult
import com.yucheng.ycbtsdk.YCBTClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * 左右手佩戴设置命令
 *
 * Maps to: YCBTClient.settingHandWear(leftOrRight, listener)
 *
 * @param leftOrRight 佩戴手: 0=左手, 1=右手
 */
class YcSettingHandWearCommand(
    private val leftOrRight: Int,
    private val deviceId: String,
    dispatcherProvider: DispatcherProvider
) : YcSettingCommand<Boolean>(dispatcherProvider, TAG) {

    /**
     * Only 0 is labelled left. Every other value, such as 1 or an out-of-range 2, is labelled
     * right here and in sdkCall, while the raw value goes to the SDK unchanged.
     */
    override val name: String
        get() = "SettingHandWear(${if (leftOrRight == 0) "左手" else "右手"})"

    override val sdkCall: String = formatSdkCall(
        "settingHandWear",
        "leftOrRight=$leftOrRight(${if (leftOrRight == 0) "左手" else "右手"})"
    )

    /**
     * Keyed on deviceId alone, so every hand-wear command for a device forms its key from the same
     * input, whichever side it sets.
     */
    override val deduplicationKey: String = dedupKey(
        "setting_hand_wear", deviceId
    )

    override suspend fun execute(): RingResult<Boolean> = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            try {
                YCBTClient.settingHandWear(
                    leftOrRight,
                    YcSettingHandWearResponse(cont, this@YcSettingHandWearCommand)
                )
            } catch (e: Exception) {
                logE("settingHandWear 调用异常", e)
                // Resumes only if the listener has not completed the continuation already and it
                // was not cancelled.
                if (cont.isActive) {
                    cont.resume(RingResult.Failed.error(e.message ?: "设置失败", cause = e))
                }
            }
        }
    }

    companion object {
        private const val TAG = "YcHandWearCmd"
    }
}
