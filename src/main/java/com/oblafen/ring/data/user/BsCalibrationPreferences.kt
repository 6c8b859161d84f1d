/*
 * Stores up to six blood-sugar calibration values per user and normalized device MAC, one per
 * calType from 0 to 5, in a private SharedPreferences file. Each type has its own key, while the
 * update time and the device-sync flag use shared per-device meta keys. getAll and every has-check
 * read through get, so all of them share its rule that an out-of-range type or a non-positive
 * value counts as absent.
 */
package com.oblafen.ring.data.user

import android.content.Context

class BsCalibrationPreferences(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // 保存血糖校准值（calType: 0-5，mmol 为校准血糖值）
    fun save(userId: Long, mac: String, calType: Int, mmol: Float) {
        // An out-of-range type is dropped silently, and the timestamp is not touched either.
        if (calType !in 0..5) return
        prefs.edit()
            .putFloat(keyFor(userId, mac, calType), mmol)
            .putLong(metaKeyFor(userId, mac, KEY_UPDATED_AT), System.currentTimeMillis())
            .apply()
    }

    // 获取指定类型的血糖校准值
    fun get(userId: Long, mac: String, calType: Int): Float? {
        if (calType !in 0..5) return null
        val key = keyFor(userId, mac, calType)
        if (!prefs.contains(key)) return null
        val value = prefs.getFloat(key, 0f)
        // A stored value of 0 or below counts as no calibration: saving 0f for type 2 makes get
        // return null and hasAllCalibration false.
        return value.takeIf { it > 0f }
    }

    // 获取所有血糖校准值
    fun getAll(userId: Long, mac: String): Map<Int, Float> {
        return (0..5).mapNotNull { calType ->
            get(userId, mac, calType)?.let { calType to it }
        }.toMap()
    }

    // 检查是否有任意血糖校准数据
    fun hasAnyCalibration(userId: Long, mac: String): Boolean {
        return (0..5).any { calType -> get(userId, mac, calType) != null }
    }

    // 检查是否所有类型的血糖校准数据都已保存
    fun hasAllCalibration(userId: Long, mac: String): Boolean {
        return (0..5).all { calType -> get(userId, mac, calType) != null }
    }

    // 检查指定类型的血糖校准数据是否存在
    fun hasCalibration(userId: Long, mac: String, calType: Int): Boolean {
        return get(userId, mac, calType) != null
    }

    // 标记是否需要同步到设备
    fun setPendingDeviceSync(userId: Long, mac: String, pending: Boolean) {
        prefs.edit().putBoolean(metaKeyFor(userId, mac, KEY_PENDING_DEVICE_SYNC), pending).apply()
    }

    // 查询是否需要同步到设备
    fun isPendingDeviceSync(userId: Long, mac: String): Boolean {
        return prefs.getBoolean(metaKeyFor(userId, mac, KEY_PENDING_DEVICE_SYNC), false)
    }

    private fun keyFor(userId: Long, mac: String, calType: Int): String {
        // Example: user 7, MAC "aa:bb" and type 3 give "u_7_m_AABB_bs_cal_3", while meta keys omit
        // the "bs_cal" segment.
        return "${prefixFor(userId, mac)}_${KEY_PREFIX}_$calType"
    }

    private fun metaKeyFor(userId: Long, mac: String, name: String): String {
        return "${prefixFor(userId, mac)}_$name"
    }

    private fun prefixFor(userId: Long, mac: String): String {
        return "u_${userId}_m_${mac.normalizeMac()}"
    }

    private fun String.normalizeMac(): String = trim().uppercase().replace(":", "").replace("-", "")

    companion object {
        private const val PREFS_NAME = "bs_calibration_prefs"
        private const val KEY_PREFIX = "bs_cal"
        private const val KEY_UPDATED_AT = "updated_at"
        private const val KEY_PENDING_DEVICE_SYNC = "pending_device_sync"
    }
}
