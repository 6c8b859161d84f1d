/*
 * Lists the ring functions whose support is tracked, each with a stored key, a Chinese display
 * label and an SDK flag name. The capability policies use these entries as map keys, and fromKey
 * turns a stored key back into its entry.
 */
package com.oblafen.ring.data.ble.model

enum class CapabilityFunction(
    val key: String,
    val displayName: String,
    val sdkType: String
) {
    HEART_RATE("heart_rate", "心率测量", "isHasHeartRate"),
    BLOOD_OXYGEN("blood_oxygen", "血氧", "isHasBloodOxygen"),
    BLOOD_PRESSURE("blood_pressure", "血压测量", "isHasBlood"),
    BLOOD_PRESSURE_CALIBRATION("blood_pressure_calibration", "血压校准", "isHasBloodPressureCalibration"),
    STEPS("steps", "计步", "isHasStepCount"),
    SLEEP("sleep", "睡眠监测", "isHasSleep"),
    TEMPERATURE("temperature", "主动温度测量", "isHasTestTemp"),
    BLOOD_GLUCOSE("blood_glucose", "主动血糖测量", "isHasBloodSugarMeasurement"),
    PRECISION_BLOOD_GLUCOSE("precision_blood_glucose", "精准血糖", "isHasPrecisionBloodGlucose"),
    BLOOD_LIPID("blood_lipid", "血脂测量", "isHasBloodFatMeasurement"),
    URIC_ACID("uric_acid", "尿酸测量", "isAppHasUricAcidMeasurement"),
    HRV("hrv", "HRV测量", "isHasHrv"),
    PRESSURE("pressure", "压力测量", "isHasPressure"),
    SPORT("sport", "多运动", "isHasMoreSport"),
    USER_INFO_SETTING("user_info_setting", "用户信息设置", "isHasSetInfo"),
    MOTION_DELAY_DISCONNECT("motion_delay_disconnect", "运动延时断开", "isMotionDelayDisconnect"),
    ECG("ecg", "实时心电图上传", "isHasEcgRealUpload");

    companion object {
        /**
         * Linear search over all entries; an unknown or differently cased key returns null, so
         * callers must handle a missing function.
         */
        fun fromKey(key: String): CapabilityFunction? = entries.find { it.key == key }
    }
}
