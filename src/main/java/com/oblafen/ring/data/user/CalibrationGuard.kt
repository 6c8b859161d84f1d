/*
 * Decides whether a user on a given device may start a calibrated measurement by combining the
 * blood-pressure, blood-sugar and spot calibration stores. Each check first rejects a non-positive
 * user id or a null or blank MAC and then asks the matching store. Blood pressure and blood sugar
 * also require that no calibration is still waiting to sync to the device. Blood lipid and uric
 * acid need only a stored spot value.
 */
package com.oblafen.ring.data.user

import android.content.Context

class CalibrationGuard(context: Context) {
    /**
     * Using the application context means the guard keeps no reference to an Activity that might
     * be passed in.
     */
    private val bpPreferences = BpCalibrationPreferences(context.applicationContext)
    private val bsPreferences = BsCalibrationPreferences(context.applicationContext)
    private val spotPreferences = SpotMetricCalibrationPreferences(context.applicationContext)

    // 【血压校准】检查指定用户和设备是否已保存血压校准数据
    fun hasBloodPressureCalibration(userId: Long, mac: String?): Boolean {
        if (!isValidIdentity(userId, mac)) return false
        // After the identity check the MAC is non-blank, so orEmpty only satisfies the nullable
        // type.
        return bpPreferences.hasCalibration(userId, mac.orEmpty())
    }

    // 【血压校准】检查指定用户和设备的血压校准数据是否待同步到硬件
    fun isBloodPressureCalibrationPending(userId: Long, mac: String?): Boolean {
        if (!isValidIdentity(userId, mac)) return false
        return bpPreferences.isPendingDeviceSync(userId, mac.orEmpty())
    }

    // 【血压校准】检查指定用户和设备是否可以测量血压
    fun canMeasureBloodPressure(userId: Long, mac: String?): Boolean {
        return hasBloodPressureCalibration(userId, mac) && !isBloodPressureCalibrationPending(userId, mac)
    }

    // 【血糖校准】检查指定用户和设备是否所有类型的血糖校准数据都已保存
    fun hasAllBloodSugarCalibration(userId: Long, mac: String?): Boolean {
        if (!isValidIdentity(userId, mac)) return false
        return bsPreferences.hasAllCalibration(userId, mac.orEmpty())
    }

    // 【血糖校准】检查指定用户和设备的血糖校准数据是否待同步到硬件
    fun isBloodSugarCalibrationPending(userId: Long, mac: String?): Boolean {
        if (!isValidIdentity(userId, mac)) return false
        return bsPreferences.isPendingDeviceSync(userId, mac.orEmpty())
    }

    // 【血糖校准】检查指定用户和设备是否可以测量血糖（所有类型都校准）
    fun canMeasureBloodSugar(userId: Long, mac: String?): Boolean {
        return hasAllBloodSugarCalibration(userId, mac) && !isBloodSugarCalibrationPending(userId, mac)
    }

    // 【血糖校准】检查指定用户和设备是否可以测量指定类型的血糖
    fun canMeasureBloodSugar(userId: Long, mac: String?, calType: Int): Boolean {
        // A per-type check still requires all six types to be calibrated, so a saved type 2 alone
        // is not enough. The identity check short-circuits before any store is read.
        return isValidIdentity(userId, mac) &&
                bsPreferences.hasCalibration(userId, mac.orEmpty(), calType) &&
                hasAllBloodSugarCalibration(userId, mac) &&
                !isBloodSugarCalibrationPending(userId, mac)
    }

    // 【单点校准】检查指定用户和设备是否可以测量血脂
    fun canMeasureBloodLipid(userId: Long, mac: String?): Boolean {
        // A non-null spot value is enough here, and no pending-sync flag is consulted for this
        // metric or for uric acid.
        return isValidIdentity(userId, mac) && spotPreferences.bloodLipid(userId, mac.orEmpty()) != null
    }

    // 【单点校准】检查指定用户和设备是否可以测量尿酸
    fun canMeasureUricAcid(userId: Long, mac: String?): Boolean {
        return isValidIdentity(userId, mac) && spotPreferences.uricAcid(userId, mac.orEmpty()) != null
    }

    // 校验指定用户和设备信息是否有效
    private fun isValidIdentity(userId: Long, mac: String?): Boolean {
        return userId > 0L && !mac.isNullOrBlank()
    }
}
