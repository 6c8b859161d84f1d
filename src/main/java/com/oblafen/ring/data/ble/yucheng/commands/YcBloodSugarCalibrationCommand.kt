/*
 * Sends a blood sugar calibration of a given type to the ring and reports whether the device
 * accepted it. The caller supplies the whole and fractional parts already split. Execute runs the
 * SDK call on the main dispatcher, and the SDK callback resumes a cancellable continuation. An
 * exception thrown by the call becomes a non-retryable failure.
 */
package com.oblafen.ring.data.ble.yucheng.commands

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.ble.command.RingResult
import com.yucheng.ycbtsdk.YCBTClient
import com.yucheng.ycbtsdk.response.BleDataResponse
import java.util.HashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class YcBloodSugarCalibrationCommand(
    private val intPart: Int,
    private val decPart: Int,
    private val calType: Int,
    val calTypeName: String,
    private val deviceId: String,
    dispatcherProvider: DispatcherProvider,
) : YcSettingCommand<Boolean>(dispatcherProvider, "YcBsCalibrationCmd") {

    companion object {
        private const val TAG = "YcBsCalibrationCmd"
    }

    override val name = "BloodSugarCalibration($calTypeName)"
    override val sdkCall = formatSdkCall(
        "appBloodSugarCalibration",
        "int=$intPart",
        "dec=$decPart",
        "type=$calType($calTypeName)",
    )
    /**
     * Overrides the inherited timeout with 15 seconds for this command.
     */
    override val timeoutMillis = 15000L

    /**
     * Including calType keeps calibrations of different types on the same device under separate
     * keys.
     */
    override val deduplicationKey: String? = dedupKey("bs_cal", deviceId, calType)

    override suspend fun execute(): RingResult<Boolean> = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            try {
                YCBTClient.appBloodSugarCalibration(intPart, decPart, calType, object : BleDataResponse {
                    override fun onDataResponse(dataType: Int, code: Float, ratioMap: HashMap<*, *>?) {
                        // Callbacks that arrive after the first resume or after cancellation are
                        // ignored. Success means the SDK code is 0, and the raw map is only
                        // logged.
                        if (!cont.isActive) return
                        val success = code.toInt() == 0
                        logI("<<< $calTypeName 校准: ${if (success) "成功" else "失败"} (dataType=$dataType, code=$code, raw=$ratioMap)")
                        cont.resume(RingResult.Success(success))
                    }
                })
            } catch (e: Exception) {
                logE("$calTypeName 校准调用异常", e)
                if (cont.isActive) cont.resume(RingResult.Failed.error(e.message ?: "校准失败", cause = e, retryable = false))
            }
        }
    }
}
