/*
 * Asks the ring SDK for the current step count, calories and distance, and turns its single
 * callback into a RingResult<BleNowStep>. execute moves to the main dispatcher, registers a
 * BleDataResponse and suspends until that callback or a thrown exception resumes the continuation.
 * Each field is read through the lenient intValue extension, so a missing or unparsable field
 * becomes null instead of failing the command.
 */
package com.oblafen.ring.data.ble.yucheng.commands

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.model.BleNowStep
import com.yucheng.ycbtsdk.YCBTClient
import com.yucheng.ycbtsdk.response.BleDataResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * 获取当前步数命令
 *
 * 实时获取戒指当前步数、卡路里、距离。
 */
class YcGetNowStepCommand(
    private val deviceId: String,
    dispatcherProvider: DispatcherProvider
) : YcQueryCommand<BleNowStep>(dispatcherProvider, TAG) {

    companion object {
        private const val TAG = "YcGetNowStepCmd"
    }

    override val name = "GetNowStep"
    override val sdkCall = formatSdkCall("getNowStep")
    override val timeoutMillis = 10_000L
    /**
     * Keyed only by device, so every GetNowStep for the same device shares one key.
     */
    override val deduplicationKey = dedupKey("get_now_step", deviceId)

    override suspend fun execute(): RingResult<BleNowStep> = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            try {
                YCBTClient.getNowStep(object : BleDataResponse {
                    override fun onDataResponse(dataType: Int, code: Float, data: HashMap<*, *>?) {
                        // Once the continuation has resumed or been cancelled it is no longer
                        // active, so late or repeated callbacks are dropped instead of resuming
                        // twice.
                        if (!cont.isActive) return
                        // A null map is treated as empty, so all four fields become null while the
                        // result is still Success.
                        val dataMap = data ?: emptyMap<String, Any>()

                        val nowStep = dataMap.intValue("nowStep")
                        val nowCalorie = dataMap.intValue("nowCalorie")
                        val nowDistance = dataMap.intValue("nowDistance")
                        val supportOk = dataMap.intValue("supportOk")

                        logI("<<< getNowStep: dataType=$dataType, code=$code, nowStep=$nowStep, nowCalorie=$nowCalorie, nowDistance=$nowDistance, supportOk=$supportOk, raw=$dataMap")

                        // Any callback that gets this far becomes Success; dataType is kept in the
                        // model and code is only logged.
                        cont.resume(
                            RingResult.Success(
                                BleNowStep(
                                    dataType = dataType,
                                    nowStep = nowStep,
                                    nowCalorie = nowCalorie,
                                    nowDistance = nowDistance,
                                    supportOk = supportOk,
                                    raw = dataMap
                                )
                            )
                        )
                    }
                })
            } catch (e: Exception) {
                logE("getNowStep 调用异常", e)
                if (cont.isActive) {
                    cont.resume(RingResult.Failed.error(e.message ?: "获取当前步数失败", cause = e, retryable = true))
                }
            }
        }
    }

    /** 按键的字符串形式查找值，并宽松地转换为 Int（数字或可解析的文本）。 */
    private fun Map<*, *>.intValue(key: String): Int? {
        // Keys are compared by their string form, so a non-String key whose toString is "nowStep"
        // also matches; an absent key gives null.
        val value = entries.firstOrNull { it.key?.toString() == key }?.value
        // For example, 12.7 gives 12 (truncated), " 15 " gives 15 and "abc" gives null.
        return when (value) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            null -> null
            else -> value.toString().trim().toIntOrNull()
        }
    }
}
