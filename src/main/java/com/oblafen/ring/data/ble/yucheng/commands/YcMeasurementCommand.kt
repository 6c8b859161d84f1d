/*
 * Wraps one start or stop request to the ring's measurement function as a suspending command that
 * returns RingResult<Boolean>. The constructor arguments fix everything: the label, SDK-call text,
 * operation category and deduplication key are all derived from them once, at construction.
 * execute switches to the main thread, calls YCBTClient.appStartMeasurement and suspends until the
 * SDK callback resumes it. If the call throws synchronously, it resumes with a non-retryable
 * failure instead.
 */
package com.oblafen.ring.data.ble.yucheng.commands

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.ble.command.RingCommandPriority
import com.oblafen.ring.data.ble.command.RingOperationType
import com.oblafen.ring.data.ble.command.RingResult
import com.yucheng.ycbtsdk.YCBTClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * 测量命令
 *
 * SDK: YCBTClient.appStartMeasurement(int action, int type, BleDataResponse response)
 *
 * 测量类型:
 * | 值 | 类型 |
 * |---|---|
 * | 0 | 心率 |
 * | 1 | 血压 |
 * | 2 | 血氧 |
 * | 4 | 体温 |
 * | 5 | 血糖 |
 * | 6 | 尿酸 |
 * | 9 | 血脂 |
 * | 10 | HRV |
 * | 12 | 压力 |
 */
class YcMeasurementCommand(
    private val action: Int,
    private val measurementType: Int,
    private val measurementName: String,
    private val deviceId: String,
    dispatcherProvider: DispatcherProvider
) : YcBaseCommand<Boolean>(dispatcherProvider, TAG) {

    /**
     * Any action other than 1 is labelled "stop", so action=0 gives "Measurement(name, stop)".
     */
    override val name = "Measurement($measurementName, ${if (action == 1) "start" else "stop"})"

    /**
     * The type is printed in lowercase hex, so TYPE_HRV (10) appears as "type=0xa(...)".
     */
    override val sdkCall = formatSdkCall(
        "appStartMeasurement",
        "action=$action(${if (action == 1) "开始" else "停止"})",
        "type=0x${Integer.toHexString(measurementType)}($measurementName)"
    )

    /**
     * Unlisted type codes, such as 3, fall back to MEASURE_HEART_RATE, so they share heart rate's
     * category.
     */
    override val operationType: RingOperationType = when (measurementType) {
        TYPE_HEART_RATE -> RingOperationType.MEASURE_HEART_RATE
        TYPE_BLOOD_PRESSURE -> RingOperationType.MEASURE_BLOOD_PRESSURE
        TYPE_BLOOD_OXYGEN -> RingOperationType.MEASURE_BLOOD_OXYGEN
        TYPE_TEMPERATURE -> RingOperationType.MEASURE_TEMPERATURE
        TYPE_BLOOD_GLUCOSE -> RingOperationType.MEASURE_BLOOD_GLUCOSE
        TYPE_URIC_ACID -> RingOperationType.MEASURE_URIC_ACID
        TYPE_BLOOD_LIPID -> RingOperationType.MEASURE_BLOOD_LIPID
        TYPE_HRV -> RingOperationType.MEASURE_HRV
        TYPE_PRESSURE -> RingOperationType.MEASURE_PRESSURE
        else -> RingOperationType.MEASURE_HEART_RATE
    }

    override val priority: RingCommandPriority = RingCommandPriority.HIGH

    /**
     * The action is not part of the key, so a start and a stop for the same type on the same
     * device produce the same key.
     */
    override val deduplicationKey: String = dedupKey("measurement", deviceId, measurementType)

    override suspend fun execute(): RingResult<Boolean> = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { continuation ->
            val actionStr = if (action == 1) "start" else "stop"

            try {
                // SDK: public static void appStartMeasurement(int flag, int type, BleDataResponse response)
                YCBTClient.appStartMeasurement(action, measurementType) { type, code, data ->
                    if (!continuation.isActive) return@appStartMeasurement
                    // Only callback type 0 counts as success; code and data are only logged.
                    val success = type == 0
                    val resultStr = if (success) "成功" else "失败"
                    logI("<<< $measurementName $actionStr: $resultStr (callbackType=$type, code=$code, data=$data)")
                    // A failed callback still resumes with Success(false), so callers must check
                    // the Boolean rather than expect a Failed result.
                    continuation.resume(RingResult.Success(success))
                }
            } catch (e: Exception) {
                logE("Exception executing command", e)
                // This handles an exception thrown by the SDK call itself, resuming only if the
                // coroutine is still waiting.
                if (continuation.isActive) {
                    continuation.resume(
                        RingResult.Failed.error(e.message ?: "Unknown error", cause = e, retryable = false)
                    )
                }
            }
        }
    }

    companion object {
        private const val TAG = "YcMeasurementCmd"

        // 测量类型
        const val TYPE_HEART_RATE = 0x00       // 心率
        const val TYPE_BLOOD_PRESSURE = 0x01   // 血压
        const val TYPE_BLOOD_OXYGEN = 0x02     // 血氧
        const val TYPE_TEMPERATURE = 0x04      // 体温
        const val TYPE_BLOOD_GLUCOSE = 0x05    // 血糖
        const val TYPE_URIC_ACID = 0x06        // 尿酸
        const val TYPE_BLOOD_LIPID = 0x09      // 血脂
        const val TYPE_HRV = 0x0A              // HRV
        const val TYPE_PRESSURE = 0x0C         // 压力

        // Action
        const val ACTION_START = 1
        /**
         * This value is passed to the SDK unchanged.
         */
        const val ACTION_STOP = 0
    }
}
