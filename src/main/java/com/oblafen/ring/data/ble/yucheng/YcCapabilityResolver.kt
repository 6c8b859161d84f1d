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
     * Probes every CapabilityFunction and returns both the summary flags and the per-function
     * results behind them.
     */
    fun resolveBySdk(): Pair<BleDeviceCapability, List<CapabilityDetectionResult>> {
        AppLogger.i(TAG, "【功能检测】通过 SDK isSupportFunction 检测设备功能")

        val results = resolveFunctionsBySdk(CapabilityFunction.values().asIterable())
        val capability = mapResultsToCapability(results)

        AppLogger.i(TAG, "【功能检测】检测完成, 共${results.size}项")
        return Pair(capability, results)
    }

    /**
     * Results keep the input order, one per function. A function without an sdkType is reported as
     * UNKNOWN without any SDK call.
     */
    fun resolveFunctionsBySdk(functions: Iterable<CapabilityFunction>): List<CapabilityDetectionResult> {
        val results = mutableListOf<CapabilityDetectionResult>()

        for (fn in functions) {
            val sdkType = fn.sdkType
            if (sdkType == null) {
                results.add(CapabilityDetectionResult(fn, CapabilityState.UNKNOWN, "no sdk type defined"))
                continue
            }

            // Catching per function lets one failing probe become UNKNOWN without stopping the
            // rest. e.message may be null.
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

            // This when is exhaustive over CapabilityState, so a new state must be labelled here.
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
        // Anything not SUPPORTED counts as false, whether it is UNSUPPORTED, UNKNOWN or has no
        // result. find uses the first match.
        fun isSupported(fn: CapabilityFunction) = results.find { it.function == fn }?.state == CapabilityState.SUPPORTED

        // hasRealtimeMeasurement and hasFirmwareUpgrade are always false here, and
        // supportedFunctions is always empty. None of them comes from the probe.
        return BleDeviceCapability(
            hasHeartRate = isSupported(CapabilityFunction.HEART_RATE),
            hasSpO2 = isSupported(CapabilityFunction.BLOOD_OXYGEN),
            hasBloodPressure = isSupported(CapabilityFunction.BLOOD_PRESSURE),
            hasBloodPressureCalibration = isSupported(CapabilityFunction.BLOOD_PRESSURE_CALIBRATION),
            hasSteps = isSupported(CapabilityFunction.STEPS),
            hasSleep = isSupported(CapabilityFunction.SLEEP),
            hasTemperature = isSupported(CapabilityFunction.TEMPERATURE),
            hasBloodGlucose = isSupported(CapabilityFunction.BLOOD_GLUCOSE),
            hasPreciseBloodGlucose = isSupported(CapabilityFunction.PRECISION_BLOOD_GLUCOSE),
            hasBloodLipid = isSupported(CapabilityFunction.BLOOD_LIPID),
            hasUricAcid = isSupported(CapabilityFunction.URIC_ACID),
            hasHrv = isSupported(CapabilityFunction.HRV),
            hasPressure = isSupported(CapabilityFunction.PRESSURE),
            hasECG = isSupported(CapabilityFunction.ECG),
            hasSportRecord = isSupported(CapabilityFunction.SPORT),
            hasUserInfoSetting = isSupported(CapabilityFunction.USER_INFO_SETTING),
            hasMotionDelayDisconnect = isSupported(CapabilityFunction.MOTION_DELAY_DISCONNECT),
            hasRealtimeMeasurement = false,
            hasFirmwareUpgrade = false,
            supportedFunctions = emptyList(),
        )
    }

    /**
     * deviceInfo is used only for the log line, and null fields are logged as "".
     */
    fun resolve(deviceInfo: BleDeviceInfo): BleDeviceCapability {
        val firmware = deviceInfo.firmwareVersion ?: ""
        val model = deviceInfo.model ?: ""
        AppLogger.d(TAG, "resolving capability for model=$model, firmware=$firmware")
        // SDK exceptions from single probes are already turned into UNKNOWN, so this fallback
        // covers failures outside those calls.
        return try {
            val (capability, _) = resolveBySdk()
            AppLogger.i(TAG, "【能力检测】通过 SDK 检测完成")
            capability
        } catch (e: Exception) {
            AppLogger.e(TAG, "【能力检测】SDK检测失败，使用默认值", e)
            BleDeviceCapability(
                hasHeartRate = true,
                hasSpO2 = true,
                hasBloodPressure = true,
                hasSteps = true,
                hasSleep = true,
                hasTemperature = true,
                hasBloodGlucose = false,
                hasHrv = true,
                hasPressure = false,
                hasECG = false,
                hasSportRecord = false,
                hasUserInfoSetting = false,
                hasMotionDelayDisconnect = false,
                hasRealtimeMeasurement = false,
                hasFirmwareUpgrade = false,
                supportedFunctions = emptyList(),
            )
        }
    }
}
