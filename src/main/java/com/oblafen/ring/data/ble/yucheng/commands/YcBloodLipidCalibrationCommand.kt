/*
 * Sends a blood lipid calibration value to the ring through the YCBT SDK and reports whether the
 * device accepted it. The decimal value is split into a whole part and a hundredths part. The SDK
 * call runs on the main dispatcher, and its callback is bridged into the suspending execute
 * through a cancellable continuation.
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

class YcBloodLipidCalibrationCommand(
    private val value: Double,
    private val deviceId: String,
    dispatcherProvider: DispatcherProvider,
) : YcSettingCommand<Boolean>(dispatcherProvider, "YcBloodLipidCalibration") {

    override val name = "BloodLipidCalibration(value=$value)"
    override val sdkCall = formatSdkCall("appLipidCalibration", "unit=0", "value=$value")

    /**
     * There is one key per device, so calibrations for the same device share a key whatever the
     * value.
     */
    override val deduplicationKey: String? = dedupKey("blood_lipid_calibration", deviceId)

    override suspend fun execute(): RingResult<Boolean> = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            // The SDK takes the value as an integer part and a two-digit fractional part
            val totalCents = Math.round(value * 100).toInt()
            val intPart = totalCents / 100
            val decPart = totalCents % 100

            try {
                YCBTClient.appLipidCalibration(
                    0,
                    intPart,
                    decPart,
                    object : BleDataResponse {
                        override fun onDataResponse(dataType: Int, code: Float, ratioMap: HashMap<*, *>?) {
                            // The device counts as accepting the value only when code is 0. The
                            // isActive check drops any callback that arrives after the first
                            // resume or after cancellation.
                            if (cont.isActive) {
                                cont.resume(RingResult.Success(code.toInt() == 0))
                            }
                        }
                    },
                )
            } catch (e: Exception) {
                if (cont.isActive) {
                    cont.resume(
                        RingResult.Failed.error(
                            message = e.message ?: "blood lipid calibration failed",
                            cause = e,
                            retryable = false,
                        ),
                    )
                }
            }
        }
    }
}
