/*
 * Sends one of two power actions to the ring through the SDK and gives back a Boolean result. The
 * action chosen at construction sets the name, the sdkCall text, the dedup key and which branch
 * execute runs. A restart suspends until the SDK callback arrives and maps type 0 to true. A
 * factory reset reports success as soon as the call returns, without waiting for the ring. Both
 * branches call the SDK on the main dispatcher and turn an exception thrown by the call into a
 * non-retryable failure.
 */
package com.oblafen.ring.data.ble.yucheng.commands

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.ble.command.RingCommandPriority
import com.oblafen.ring.data.ble.command.RingResult
import com.yucheng.ycbtsdk.YCBTClient
import com.yucheng.ycbtsdk.response.BleDataResponse
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 戒指电源类命令：重启、恢复出厂设置。
 *
 * **SDK 调用**：
 *  - SDK-CALL: `appShutDown`（重启戒指）
 *  - SDK-CALL: `settingRestoreFactory`（恢复出厂设置）
 */
class YcDevicePowerCommand(
    private val action: Action,
    private val deviceId: String,
    dispatcherProvider: DispatcherProvider
) : YcSettingCommand<Boolean>(dispatcherProvider, TAG) {

    override val name: String = "DevicePower(${action.label})"

    override val sdkCall: String = when (action) {
        Action.RESTART -> formatSdkCall("appShutDown", "type=${TYPE_RESTART}(系统复位重启)")
        Action.RESTORE_FACTORY -> formatSdkCall("settingRestoreFactory")
    }

    override val priority: RingCommandPriority = RingCommandPriority.HIGH

    /**
     * The key joins deviceId and action, so two restarts for one device share a key while a
     * restart and a factory reset never do.
     */
    override val deduplicationKey: String = dedupKey("device_power", deviceId, action.name)

    override suspend fun execute(): RingResult<Boolean> {
        return when (action) {
            Action.RESTART -> executeRestart()
            Action.RESTORE_FACTORY -> executeRestoreFactory()
        }
    }

    private suspend fun executeRestart(): RingResult<Boolean> = withContext(Dispatchers.Main) {
        // The callback returns early once the continuation is no longer active, so a callback
        // after cancellation or after an earlier resume cannot resume it again.
        suspendCancellableCoroutine<RingResult<Boolean>> { continuation ->
            try {
                YCBTClient.appShutDown(TYPE_RESTART, BleDataResponse { type, errorCode, data ->
                    if (!continuation.isActive) return@BleDataResponse
                    // Any type other than 0 (for example 1) still resumes with Success(false)
                    // rather than Failed, so callers must check the Boolean.
                    val success = type == 0
                    logI("<<< restart: ${"成功" .takeIf { success } ?: "失败"} (type=$type, code=$errorCode, data=${data})")
                    continuation.resume(RingResult.Success(success))
                })
            } catch (e: Exception) {
                logE("restart exception", e)
                // This resumes only if the callback has not already done so, because resuming a
                // finished continuation a second time throws.
                if (continuation.isActive) {
                    continuation.resume(
                        RingResult.Failed.error(
                            message = e.message ?: "重启指令异常",
                            cause = e,
                            retryable = false
                        )
                    )
                }
            }
        }
    }

    private suspend fun executeRestoreFactory(): RingResult<Boolean> = withContext(Dispatchers.Main) {
        try {
            YCBTClient.settingRestoreFactory(BleDataResponse { type, errorCode, data ->
                // 恢复出厂设置后戒指会断开连接，此回调通常不会触发，只记录日志
                logI("<<< restore factory callback: type=$type, code=$errorCode, data=${data}")
            })
            logI("<<< restore factory command sent; SDK docs say device will disconnect without response")
            // Success(true) here only means settingRestoreFactory returned without throwing;
            // nothing from the ring backs this result.
            RingResult.Success(true)
        } catch (e: Exception) {
            logE("restore factory exception", e)
            RingResult.Failed.error(
                message = e.message ?: "恢复出厂设置指令异常",
                cause = e,
                retryable = false
            )
        }
    }

    /**
     * label only feeds the command name, e.g. RESTART gives "DevicePower(重启)".
     */
    enum class Action(val label: String) {
        RESTART("重启"),
        RESTORE_FACTORY("恢复出厂设置")
    }

    companion object {
        private const val TAG = "YcDevicePowerCmd"
        // appShutDown 的 type=3 表示"系统复位重启"
        private const val TYPE_RESTART = 3
    }
}
