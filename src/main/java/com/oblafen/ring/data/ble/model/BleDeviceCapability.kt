package com.oblafen.ring.data.ble.model

/**
 * 设备能力信息
 */
data class BleDeviceCapability(
    val supportsHeartRate: Boolean = false,
    val supportsBloodOxygen: Boolean = false,
    val supportsBloodPressure: Boolean = false,
    val supportsBloodPressureCalibration: Boolean = false,
    val supportsSteps: Boolean = false,
    val supportsSleep: Boolean = false,
    val supportsTemperature: Boolean = false,
    val supportsBloodGlucose: Boolean = false,
    val supportsPrecisionBloodGlucose: Boolean = false,
    val supportsBloodLipid: Boolean = false,
    val supportsUricAcid: Boolean = false,
    val supportsHrv: Boolean = false,
    val supportsPressure: Boolean = false,
    val supportsEcg: Boolean = false,
    val supportsSport: Boolean = false,
    val supportsUserInfoSetting: Boolean = false,
    val supportsMotionDelayDisconnect: Boolean = false,
    val supportsOta: Boolean = false,
    val supportsWeather: Boolean = false,
    val supportedSportTypes: List<Int> = emptyList(),
    val supportsDrinkingReminder: Boolean = false,
    val supportsAlarm: Boolean = false,
    val unsupportedReason: List<String> = emptyList()
)
