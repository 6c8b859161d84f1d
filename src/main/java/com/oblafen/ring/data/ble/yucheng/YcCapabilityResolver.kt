/*
 * Detects which functions the connected ring reports by asking the YCBTClient SDK about each
 * CapabilityFunction, then turns the answers into a BleDeviceCapability. resolve is the entry
 * point. It calls resolveBySdk, which probes every enum value through resolveFunctionsBySdk and
 * folds the results into boolean flags with mapResultsToCapability. A probe error for one function
 * becomes an UNKNOWN entry rather than an exception. resolve falls back to a fixed default
 * capability set if anything else throws. The object keeps no state between calls.
 */
package com.oblafen.ring.data.ble.yucheng

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.model.BleDeviceCapability
import com.oblafen.ring.data.ble.model.BleDeviceInfo
import com.oblafen.ring.data.ble.model.CapabilityFunction
import com.oblafen.ring.data.ble.model.CapabilityState
import com.yucheng.ycbtsdk.YCBTClient

object YcCapabilityResolver {

    private const val TAG = "YcCapabilityResolver"

    /**
     * Returns both the folded flags and the per-function list, so callers can tell UNSUPPORTED
     * apart from UNKNOWN; the boolean flags cannot show that difference.
     */
    fun resolveBySdk(): Pair<BleDeviceCapability, List<CapabilityDetectionResult>> {
        AppLogger.i(TAG, "【功能检测】通过 SDK isSupportFunction 检测设备功能")

        val results = resolveFunctionsBySdk(CapabilityFunction.values().asIterable())
        val capability = mapResultsToCapability(results)

        AppLogger.i(TAG, "【功能检测】检测完成, 共${results.size}项")
        return Pair(capability, results)
    }

    /**
     * Probes the functions in the given order and returns one result per input, in that order,
     * duplicates included. Each probe calls the SDK directly, and an empty iterable yields an
     * empty list.
     */
    fun resolveFunctionsBySdk(functions: Iterable<CapabilityFunction>): List<CapabilityDetectionResult> {
        val results = mutableListOf<CapabilityDetectionResult>()

        for (fn in functions) {
            val sdkType = fn.sdkType
            // A function without an SDK code cannot be probed, so it is recorded as UNKNOWN
            // without touching the SDK.
            if (sdkType == null) {
                results.add(CapabilityDetectionResult(fn, CapabilityState.UNKNOWN, "no sdk type defined"))
                continue
            }

            // If the SDK throws for one function, the exception is logged and turned into UNKNOWN
            // with its message, so the loop goes on to the remaining functions.
            val (state, error) = try {
                val supported = YCBTClient.isSupportFunction(sdkType)
                Pair(
                    if (supported) CapabilityState.SUPPORTED else CapabilityState.UNSUPPORTED,
                    null
                )
            } catch (e: Exception) {
                AppLogger.e(TAG, "【功能检测】${fn.displayName}(${fn.sdkType}) 检测异常", e)
                Pair(CapabilityState.UNKNOWN, e.message)
            }

            val result = CapabilityDetectionResult(
                function = fn,
                state = state,
                error = error,
            )
            results.add(result)

            val stateLabel = when (result.state) {
                CapabilityState.SUPPORTED -> "✓ 支持"
                CapabilityState.UNSUPPORTED -> "✗ 不支持"
                CapabilityState.UNKNOWN -> "? 未知(检测失败)"
            }
            AppLogger.i(TAG, "【功能检测】${result.function.displayName} type=${result.function.sdkType} → $stateLabel")
        }
        return results
    }

    private fun mapResultsToCapability(results: List<CapabilityDetectionResult>): BleDeviceCapability {
        // Only SUPPORTED maps to true; UNSUPPORTED, UNKNOWN and a function missing from results
        // all give false. find takes the first match when a function appears twice.
        fun isSupported(fn: CapabilityFunction) = results.find { it.function == fn }?.state == CapabilityState.SUPPORTED

        // supportsOta is always false here. It does not come from the probe.
        return BleDeviceCapability(
            supportsHeartRate = isSupported(CapabilityFunction.HEART_RATE),
            supportsBloodOxygen = isSupported(CapabilityFunction.BLOOD_OXYGEN),
            supportsBloodPressure = isSupported(CapabilityFunction.BLOOD_PRESSURE),
            supportsBloodPressureCalibration = isSupported(CapabilityFunction.BLOOD_PRESSURE_CALIBRATION),
            supportsSteps = isSupported(CapabilityFunction.STEPS),
            supportsSleep = isSupported(CapabilityFunction.SLEEP),
            supportsTemperature = isSupported(CapabilityFunction.TEMPERATURE),
            supportsBloodGlucose = isSupported(CapabilityFunction.BLOOD_GLUCOSE),
            supportsPrecisionBloodGlucose = isSupported(CapabilityFunction.PRECISION_BLOOD_GLUCOSE),
            supportsBloodLipid = isSupported(CapabilityFunction.BLOOD_LIPID),
            supportsUricAcid = isSupported(CapabilityFunction.URIC_ACID),
            supportsHrv = isSupported(CapabilityFunction.HRV),
            supportsPressure = isSupported(CapabilityFunction.PRESSURE),
            supportsEcg = isSupported(CapabilityFunction.ECG),
            supportsSport = isSupported(CapabilityFunction.SPORT),
            supportsUserInfoSetting = isSupported(CapabilityFunction.USER_INFO_SETTING),
            supportsMotionDelayDisconnect = isSupported(CapabilityFunction.MOTION_DELAY_DISCONNECT),
            supportsOta = false,
        )
    }

    /**
     * model and firmwareVersion feed only the debug log; the capability comes entirely from the
     * SDK probe.
     */
    fun resolve(deviceInfo: BleDeviceInfo): BleDeviceCapability {
        val firmware = deviceInfo.firmwareVersion ?: ""
        val model = deviceInfo.model ?: ""
        AppLogger.d(TAG, "resolving capability for model=$model, firmware=$firmware")
        return try {
            // The per-function list is dropped here; call resolveBySdk directly when those states
            // are needed.
            val (capability, _) = resolveBySdk()
            AppLogger.i(TAG, "【能力检测】通过 SDK 检测完成")
            capability
        } catch (e: Exception) {
            // Reached only if something outside the per-function catch throws. The fallback
            // assumes heart rate, blood oxygen, blood pressure, steps, sleep, temperature and HRV
            // are present, and sets the other listed flags false.
            AppLogger.e(TAG, "【能力检测】SDK检测失败，使用默认值", e)
            BleDeviceCapability(
                supportsHeartRate = true,
                supportsBloodOxygen = true,
                supportsBloodPressure = true,
                supportsSteps = true,
                supportsSleep = true,
                supportsTemperature = true,
                supportsBloodGlucose = false,
                supportsHrv = true,
                supportsPressure = false,
                supportsEcg = false,
                supportsSport = false,
                supportsUserInfoSetting = false,
                supportsMotionDelayDisconnect = false,
                supportsOta = false,
            )
        }
    }
}
