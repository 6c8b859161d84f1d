/*
 * Configures the ring's heart-rate monitoring mode and interval through the SDK's
 * settingHeartMonitor call. It suspends until YcSettingHeartMonitorResponse resumes with the
 * outcome. execute issues the call on the main dispatcher. Any exception thrown while issuing it
 * is logged and returned as a failed result instead of propagating.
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
 * 心率监测配置命令
 *
 * Maps to: YCBTClient.settingHeartMonitor(mode, intervalTime, listener)
 *
 * @param mode 监测模式
 * @param intervalTime 时间间隔 (单位: 分钟)
 */
class YcSettingHeartMonitorCommand(
    private val mode: Int,
    private val intervalTime: Int,
    private val deviceId: String,
    dispatcherProvider: DispatcherProvider
) : YcSettingCommand<Boolean>(dispatcherProvider, TAG) {

    /**
     * The interval is shown with a minutes suffix, but it is passed to the SDK as given, with no
     * conversion or range check.
     */
    override val name: String
        get() = "SettingHeartMonitor(mode=$mode, interval=${intervalTime}min)"

    override val sdkCall: String = formatSdkCall(
        "settingHeartMonitor", "mode=$mode", "intervalTime=$intervalTime"
    )

    /**
     * Only deviceId forms the key, so changes to mode or interval for one device all build it from
     * the same input.
     */
    override val deduplicationKey: String = dedupKey(
        "setting_heart_monitor", deviceId
    )

    override suspend fun execute(): RingResult<Boolean> = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            try {
                YCBTClient.settingHeartMonitor(
                    mode, intervalTime,
                    YcSettingHeartMonitorResponse(cont, this@YcSettingHeartMonitorCommand)
                )
            } catch (e: Exception) {
                logE("settingHeartMonitor 调用异常", e)
                // Resumes only while still active, since the listener may already have completed
                // the continuation.
                if (cont.isActive) {
                    cont.resume(RingResult.Failed.error(e.message ?: "设置失败", cause = e))
                }
            }
        }
    }

    companion object {
        private const val TAG = "YcHeartMonitorCmd"
    }
}
