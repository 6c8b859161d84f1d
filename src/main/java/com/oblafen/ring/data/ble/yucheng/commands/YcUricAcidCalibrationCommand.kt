/*
 * Sends a uric acid calibration value to the ring through the YCBT SDK and turns the SDK's
 * callback into a suspended Boolean result. The name, the logged SDK call text and the
 * deduplication key are fixed when the command is built. execute switches to the main dispatcher,
 * starts the SDK call, and resumes once, from either the callback or a thrown exception.
 */
package com.oblafen.ring.data.ble.yucheng.commands

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.ble.command.RingResult
import com.yucheng.ycbtsdk.YCBTClient
import com.yucheng.ycbtsdk.response.BleDataResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class YcUricAcidCalibrationCommand(
    private val value: Int,
    private val deviceId: String,
    dispatcherProvider: DispatcherProvider,
) : YcSettingCommand<Boolean>(
    dispatcherProvider,
    "YcUricAcidCalibration",
) {
    override val name: String = "UricAcidCalibration(value=$value)"

    /**
     * The logged text mirrors the real call below, where the first argument 0 is the unit.
     */
    override val sdkCall: String = formatSdkCall(
        "appUricAcidCalibration",
        "unit=0",
        "value=$value",
    )

    /**
     * The key holds the device but not the value, so two calibrations for one device share a key
     * whatever values they carry.
     */
    override val deduplicationKey: String = dedupKey("uric_acid_calibration", deviceId)

    override suspend fun execute(): RingResult<Boolean> = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { continuation ->
            try {
                YCBTClient.appUricAcidCalibration(
                    0,
                    value,
                    object : BleDataResponse {
                        override fun onDataResponse(
                            resultCode: Int,
                            ratio: Float,
                            resultMap: HashMap<*, *>?,
                        ) {
                            // Resumes only while the coroutine still waits; a status of 0 gives
                            // Success(true), and any other status, such as 1, gives Success(false)
                            // rather than a Failed result.
                            if (continuation.isActive) {
                                // The SDK reports the status code in the float argument
                                continuation.resume(RingResult.Success(ratio.toInt() == 0))
                            }
                        }
                    },
                )
            } catch (throwable: Exception) {
                if (continuation.isActive) {
                    continuation.resume(
                        RingResult.Failed.error(
                            message = throwable.message ?: "uric acid calibration failed",
                            cause = throwable,
                        ),
                    )
                }
            }
        }
    }
}
