/*
 * Stores blood-pressure calibration values per user and device in a private SharedPreferences
 * file, scoping every key with a prefix built from the user id and a normalized MAC. save writes
 * systolic, diastolic and a timestamp in one edit, and get returns the pair only when
 * hasCalibration finds both values. A separate flag records whether the stored values still need
 * to reach the device.
 */
package com.oblafen.ring.data.user

import android.content.Context

class BpCalibrationPreferences(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // 保存血压校准数据（收缩压/舒张压）
    fun save(userId: Long, mac: String, sbp: Int, dbp: Int) {
        prefs.edit()
            .putInt(keyFor(userId, mac, KEY_SBP), sbp)
            .putInt(keyFor(userId, mac, KEY_DBP), dbp)
            .putLong(keyFor(userId, mac, KEY_UPDATED_AT), System.currentTimeMillis())
            .apply()
    }

    // 获取血压校准数据
    fun get(userId: Long, mac: String): Pair<Int, Int>? {
        // Returning null here keeps a missing value from surfacing as the 0 default read below.
        if (!hasCalibration(userId, mac)) return null
        val sbp = prefs.getInt(keyFor(userId, mac, KEY_SBP), 0)
        val dbp = prefs.getInt(keyFor(userId, mac, KEY_DBP), 0)
        return sbp to dbp
    }

    // 检查是否已保存血压校准数据
    fun hasCalibration(userId: Long, mac: String): Boolean {
        val prefix = prefixFor(userId, mac)
        // The prefix matches the one keyFor uses, so these are the same two keys that save writes.
        return prefs.contains("${prefix}_$KEY_SBP") && prefs.contains("${prefix}_$KEY_DBP")
    }

    // 标记是否需要同步到设备
    fun setPendingDeviceSync(userId: Long, mac: String, pending: Boolean) {
        prefs.edit().putBoolean(keyFor(userId, mac, KEY_PENDING_DEVICE_SYNC), pending).apply()
    }

    // 查询是否需要同步到设备
    fun isPendingDeviceSync(userId: Long, mac: String): Boolean {
        return prefs.getBoolean(keyFor(userId, mac, KEY_PENDING_DEVICE_SYNC), false)
    }

    private fun keyFor(userId: Long, mac: String, name: String): String {
        return "${prefixFor(userId, mac)}_$name"
    }

    private fun prefixFor(userId: Long, mac: String): String {
        // Example: user 7 with " aa:bb-cc " gives "u_7_m_AABBCC", so different spellings of one
        // MAC share the same entries.
        return "u_${userId}_m_${mac.normalizeMac()}"
    }

    private fun String.normalizeMac(): String = trim().uppercase().replace(":", "").replace("-", "")

    companion object {
        private const val PREFS_NAME = "bp_calibration_prefs"
        private const val KEY_SBP = "sbp"
        private const val KEY_DBP = "dbp"
        private const val KEY_UPDATED_AT = "updated_at"
        private const val KEY_PENDING_DEVICE_SYNC = "pending_device_sync"
    }
}
