/*
 * Calibrates blood pressure on the ring by passing systolic and diastolic values to
 * YCBTClient.appBloodCalibration and turning its callback into a suspending RingResult. The SDK is
 * called on the main dispatcher, and the coroutine waits for the single response, whose code
 * chooses a log message and the success flag. A synchronous throw from the SDK becomes a
 * non-retryable failure. The dedup key depends only on the device, not on sbp or dbp.
 */
package com.oblafen.ring.data.ble.yucheng.commands

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.ble.command.RingResult
import com.yucheng.ycbtsdk.YCBTClient
import com.yucheng.ycbtsdk.response.BleDataResponse
import java.util.HashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 血压校准命令
 *
 * SDK 调用：[YCBTClient.appBloodCalibration]
 *
 * ## 去重键
 *
 * key = "blood_calibration:$deviceId"
 */
class YcBloodCalibrationCommand(
    private val sbp: Int,
    private val dbp: Int,
    private val deviceId: String,
    dispatcherProvider: DispatcherProvider
) : YcSettingCommand<Boolean>(dispatcherProvider, TAG) {

    override val name: String = "BloodCalibration(sbp=$sbp, dbp=$dbp)"

    override val sdkCall: String = formatSdkCall("appBloodCalibration", "sbp=$sbp", "dbp=$dbp")

    /**
     * Two calibrations with different values for the same device produce the same key.
     */
    override val deduplicationKey: String = YcBaseCommand.dedupKey("blood_calibration", deviceId)

    /**
     * If the callback never fires, this stays suspended until the coroutine is cancelled.
     */
    override suspend fun execute(): RingResult<Boolean> = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            try {
                YCBTClient.appBloodCalibration(sbp, dbp, object : BleDataResponse {
                    override fun onDataResponse(dataType: Int, code: Float, data: HashMap<*, *>?) {
                        // Avoids resuming a continuation that was cancelled or already resumed,
                        // which would throw.
                        if (!cont.isActive) return
                        val codeInt = code.toInt()
                        // The float code is truncated, so 0.7 counts as 0 and succeeds; nonzero
                        // codes such as 1 (bad parameters) or 2 (not measuring) still resume with
                        // Success(false), not a Failed result.
                        val isSuccess = code.toInt() == 0
                        val stateMsg = when (code.toInt()) {
                            0 -> "校准成功"
                            1 -> "校准失败-参数错误"
                            2 -> "校准失败-设备未在测试血压或无值"
                            else -> "未知状态($codeInt)"
                        }
                        logI("<<< appBloodCalibration: $stateMsg (dataType=$dataType, code=$code)")
                        cont.resume(RingResult.Success(isSuccess))
                    }
                })
            } catch (e: Exception) {
                logE("appBloodCalibration 调用异常", e)
                // Reached only when appBloodCalibration throws; the guard keeps a callback that
                // already resumed from being followed by a second resume.
                if (cont.isActive) {
                    cont.resume(RingResult.Failed.error(
                        message = e.message ?: "血压校准失败",
                        cause = e,
                        retryable = false
                    ))
                }
            }
        }
    }

    companion object {
        private const val TAG = "YcBloodCalibrationCmd"
    }
}
