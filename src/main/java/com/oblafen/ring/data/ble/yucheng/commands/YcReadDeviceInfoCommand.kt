/*
 * Reads device information from the ring through the Yucheng SDK and returns it as a
 * `RingResult<BleDeviceInfo>`. `execute` switches to the main dispatcher, starts `getDeviceInfo`,
 * and suspends until the SDK callback resumes it with `Success` or a retryable `Failed`. An
 * exception thrown while starting the call also ends in a retryable `Failed`. On success,
 * `mapDeviceInfo` builds each field from the raw map by trying a fixed list of keys, at the top
 * level and in the nested map, and keeping the first value of the expected type.
 */
package com.oblafen.ring.data.ble.yucheng.commands

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.model.BleDeviceInfo
import com.yucheng.ycbtsdk.YCBTClient
import com.yucheng.ycbtsdk.response.BleDataResponse
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class YcReadDeviceInfoCommand(
    private val deviceId: String,
    dispatcherProvider: DispatcherProvider,
) : YcQueryCommand<BleDeviceInfo>(dispatcherProvider, TAG) {

    override val name: String = "ReadDeviceInfo"
    override val sdkCall: String = formatSdkCall("getDeviceInfo")
    override val deduplicationKey: String = dedupKey("read_device_info", deviceId)

    /**
     * The SDK call is always started on `Dispatchers.Main`, not on a dispatcher from
     * `dispatcherProvider`.
     */
    override suspend fun execute(): RingResult<BleDeviceInfo> = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            try {
                logI("Executing getDeviceInfo")
                YCBTClient.getDeviceInfo(object : BleDataResponse {
                    override fun onDataResponse(type: Int, code: Float, data: HashMap<*, *>?) {
                        // A callback that arrives after cancellation or after an earlier resume
                        // returns here. Resuming a second time would throw
                        // `IllegalStateException`.
                        if (!cont.isActive) return

                        // Success needs both `type` 0 and a non-null map. For example, `type` 0
                        // with null data falls to the else branch and fails with code 0.
                        if (type == 0 && data != null) {
                            val model = mapDeviceInfo(data)
                            logI("Success: model=${model.model}, fw=${model.firmwareVersion}")
                            cont.resume(RingResult.Success(model))
                        } else {
                            val msg = "getDeviceInfo failed: type=$type, code=$code"
                            logW(msg)
                            // The failure `code` is the callback's integer `type`, not its float
                            // `code`, which only appears in the message.
                            cont.resume(RingResult.Failed.error(message = msg, code = type, retryable = true))
                        }
                    }
                })
            } catch (e: Exception) {
                logE("Exception executing command", e)
                // The `isActive` check stops a double resume if the callback already fired before
                // the exception. A null exception message becomes "Unknown error".
                if (cont.isActive) cont.resume(RingResult.Failed.error(message = e.message ?: "Unknown error", cause = e, retryable = true))
            }
        }
    }

    private fun mapDeviceInfo(data: HashMap<*, *>): BleDeviceInfo {
        // Fields may sit at the top level or inside the nested "data" map
        val outerData = data as Map<*, *>
        // If "data" is missing or is not a `HashMap`, `innerData` is null and every inner lookup
        // below yields null.
        val innerData = data["data"] as? HashMap<*, *>
        AppLogger.trace(TAG, "raw SDK deviceInfo data keys=${data.keys}, fieldCount=${data.size}")
        innerData?.let {
            AppLogger.trace(TAG, "raw SDK deviceInfo innerData keys=${it.keys}, fieldCount=${it.size}")
        }
        // Keys are tried in order and a value of the wrong type is skipped, not converted. For
        // example, a top-level `version` of 5 and an inner `version` of "1.2" give "1.2".
        val firmwareVersion =
            outerData["version"] as? String
                ?: outerData["firmwareVersion"] as? String
                ?: outerData["softwareVersion"] as? String
                ?: innerData?.get("version") as? String
                ?: innerData?.get("firmwareVersion") as? String
                ?: innerData?.get("deviceVersion") as? String
        val hardwareVersion =
            outerData["hardwareVersion"] as? String
                ?: innerData?.get("hardwareVersion") as? String
        val model =
            outerData["model"] as? String
                ?: outerData["deviceModel"] as? String
                ?: innerData?.get("model") as? String
                ?: innerData?.get("deviceModel") as? String
        // Battery checks the inner `deviceBatteryValue` before any top-level key. Any `Number` is
        // accepted and `toInt` truncates, so 87.9 becomes 87.
        val battery =
            (innerData?.get("deviceBatteryValue") as? Number)?.toInt()
                ?: (outerData["battery"] as? Number)?.toInt()
                ?: (outerData["batteryLevel"] as? Number)?.toInt()
                ?: (innerData?.get("battery") as? Number)?.toInt()
                ?: (innerData?.get("batteryLevel") as? Number)?.toInt()
        val serial =
            outerData["serialNumber"] as? String
                ?: innerData?.get("serialNumber") as? String
        val name =
            outerData["name"] as? String
                ?: innerData?.get("name") as? String
        // This local shadows the deviceId property. The SDK's numeric id goes to sdkDeviceId,
        // while this.deviceId fills both deviceId and mac.
        val deviceId = (innerData?.get("deviceId") as? Number)?.toInt()
        // Every field except `deviceId` and `mac` is null when none of its keys matched.
        return BleDeviceInfo(
            deviceId = this.deviceId,
            name = name,
            mac = this.deviceId,
            firmwareVersion = firmwareVersion,
            hardwareVersion = hardwareVersion,
            model = model,
            batteryLevel = battery,
            serialNumber = serial,
            sdkDeviceId = deviceId,
        )
    }

    companion object {
        private const val TAG = "YcReadDeviceInfoCmd"
    }
}
