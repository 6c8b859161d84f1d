/*
 * Pushes six unit and format settings to the ring in one YCBTClient.settingUnit call, then
 * suspends until the SDK reports back. The values pass through unchanged as plain ints. Like the
 * other setting commands, it gives its base class a name, an sdkCall and a deduplicationKey. Its
 * execute method runs on the main dispatcher and resumes at most once, either from the callback or
 * from the catch block.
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
 * 设置单位 — `YCBTClient.settingUnit(distance,weight,temperature,timeFormat,bloodSugar,uricAcid,BleDataResponse)`.
 */
class YcSettingUnitCommand(
    private val distanceUnit: Int,
    private val weightUnit: Int,
    private val temperatureUnit: Int,
    private val timeFormat: Int,
    private val bloodSugarUnit: Int,
    private val uricAcidUnit: Int,
    private val deviceId: String,
    dispatcherProvider: DispatcherProvider
) : YcSettingCommand<Boolean>(dispatcherProvider, TAG) {

    override val name: String = "SettingUnit"
    /**
     * Each argument appears in this description as name=value, in the same order in which it is
     * passed to the SDK below.
     */
    override val sdkCall: String =
        formatSdkCall("settingUnit",
            "distanceUnit=$distanceUnit", "weightUnit=$weightUnit",
            "temperatureUnit=$temperatureUnit", "timeFormat=$timeFormat",
            "bloodSugarUnit=$bloodSugarUnit", "uricAcidUnit=$uricAcidUnit")
    /**
     * The key ignores all six unit values, so any two unit commands for the same deviceId share
     * it.
     */
    override val deduplicationKey: String = dedupKey("setting_unit", deviceId)

    override suspend fun execute(): RingResult<Boolean> = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { continuation ->
            try {
                // Every parameter is an Int, so swapping two of them, such as distanceUnit and
                // weightUnit, still compiles. The order must match the SDK's own parameter order.
                YCBTClient.settingUnit(
                    distanceUnit, weightUnit, temperatureUnit,
                    timeFormat, bloodSugarUnit, uricAcidUnit,
                    BleDataResponse { dataType, code, data ->
                        if (!continuation.isActive) return@BleDataResponse
                        // 任一为 0 即视为成功
                        val success = code.toInt() == 0 || dataType == 0
                        logI("<<< settingUnit: ${if (success) "成功" else "失败"} (dataType=$dataType, code=$code)")
                        continuation.resume(RingResult.Success(success))
                    })
            } catch (e: Exception) {
                logE("settingUnit 调用异常", e)
                // Only exceptions thrown while starting the SDK call reach this block. They become
                // a non-retryable Failed, with a fixed message when the exception has none. The
                // isActive check skips the resume if the caller has already cancelled.
                if (continuation.isActive) continuation.resume(RingResult.Failed.error(e.message ?: "单位设置失败", cause = e, retryable = false))
            }
        }
    }

    companion object {
        private const val TAG = "YcUnitCmd"
    }
}
