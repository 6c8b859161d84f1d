/*
 * Changes one goal on the ring through the SDK's settingGoal call and suspends until the listener
 * reports back. execute switches to the main dispatcher and registers a YcSettingGoalResponse
 * bound to both the continuation and this command. It returns whatever that response, or the
 * exception handler, resumes with. goalName stays internal because the response reads it for its
 * log line.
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
 * 目标设置命令
 *
 * Maps to: YCBTClient.settingGoal(type, target, hour, minute, listener)
 *
 * @param goalType 目标类型
 * @param target 目标值
 * @param hour 提醒小时
 * @param minute 提醒分钟
 * @param goalName 目标类型名称 (用于命令名)
 */
class YcSettingGoalCommand(
    private val goalType: Int,
    private val target: Int,
    private val hour: Int,
    private val minute: Int,
    internal val goalName: String,
    private val deviceId: String,
    dispatcherProvider: DispatcherProvider
) : YcSettingCommand<Boolean>(dispatcherProvider, TAG) {

    override val name: String
        get() = "SettingGoal($goalName)"

    override val sdkCall: String = formatSdkCall(
        "settingGoal",
        "type=$goalType",
        "target=$target",
        "hour=$hour",
        "minute=$minute",
        "name=$goalName"
    )

    /**
     * Built from deviceId and goalType only, so target and reminder time take no part in the key.
     */
    override val deduplicationKey: String = dedupKey(
        "setting_goal", deviceId, goalType
    )

    override suspend fun execute(): RingResult<Boolean> = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            try {
                YCBTClient.settingGoal(
                    goalType, target, hour, minute,
                    YcSettingGoalResponse(cont, this@YcSettingGoalCommand)
                )
            } catch (e: Exception) {
                logE("settingGoal 调用异常", e)
                // The listener may already have resumed, or the caller may have cancelled, so the
                // failure is delivered only while the continuation is still active. An exception
                // without a message gets a fixed fallback text.
                if (cont.isActive) {
                    cont.resume(RingResult.Failed.error(e.message ?: "设置失败", cause = e))
                }
            }
        }
    }

    companion object {
        private const val TAG = "YcSettingGoalCmd"
    }
}
