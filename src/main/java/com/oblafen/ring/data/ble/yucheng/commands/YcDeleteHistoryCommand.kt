/*
 * Asks the ring to delete one category of stored health history, chosen by dataType, and reports
 * whether the deletion succeeded. The companion constants are the dataType values callers pass in.
 * The SDK call runs on the main dispatcher, and the response callback resumes a cancellable
 * continuation once. Unlike the calibration commands, an exception thrown by the call becomes a
 * retryable failure.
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

class YcDeleteHistoryCommand(
    private val dataType: Int,
    val dataName: String,
    private val deviceId: String,
    dispatcherProvider: DispatcherProvider,
) : YcHistoryDeleteCommand<Boolean>(dispatcherProvider, TAG) {

    companion object {
        private const val TAG = "YcDeleteHistoryCmd"
        const val DELETE_HEART = 1
        const val DELETE_BLOOD = 2
        const val DELETE_STEP = 3
        const val DELETE_SLEEP = 4
        const val DELETE_COMBINED = 9
    }

    override val name = "DeleteHistory($dataName)"
    override val sdkCall = formatSdkCall(
        "deleteHealthHistoryData",
        "dataType=${formatDeleteHealthDataType(dataType, dataName)}",
    )

    /**
     * The data type is written in hexadecimal, so DELETE_COMBINED (9) gives "9" while a type of 16
     * would give "10". Each type on each device gets its own key.
     */
    override val deduplicationKey: String? = dedupKey("history_delete", deviceId, Integer.toHexString(dataType))

    override suspend fun execute(): RingResult<Boolean> = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { continuation ->
            try {
                YCBTClient.deleteHealthHistoryData(
                    dataType,
                    object : BleDataResponse {
                        override fun onDataResponse(
                            respDataType: Int,
                            respParamLen: Float,
                            responseData: HashMap<*, *>?,
                        ) {
                            if (!continuation.isActive) return
                            // Success is read from the first callback argument being 0, not from
                            // the float second argument, which is only logged as the code.
                            val success = respDataType == 0
                            logI("<<< 删除$dataName: ${if (success) "删除成功" else "删除失败"} (type=$respDataType, code=$respParamLen)")
                            continuation.resume(RingResult.Success(success))
                        }
                    },
                )
            } catch (e: Exception) {
                logE("Exception executing command", e)
                if (continuation.isActive) {
                    continuation.resume(RingResult.Failed.error(e.message ?: "Unknown error", cause = e, retryable = true))
                }
            }
        }
    }
}
