/*
 * Caches one blood lipid and one uric acid reading per user and device MAC in a private
 * SharedPreferences file. Every key starts with a prefix built from the user ID and the normalized
 * MAC, so readers and writers must pass the same pair.
 */
package com.oblafen.ring.data.user

import android.content.Context

import java.util.Locale

/**
 * 单点采集的血脂、尿酸数值，按「用户 + 设备 MAC」缓存于本机。
 */
class SpotMetricCalibrationPreferences(context: Context) {

    private val prefs = context.getSharedPreferences("spot_metric_calibration", Context.MODE_PRIVATE)

    private fun prefix(
        userId: Long,
        mac: String,
    ): String {
        // The MAC is trimmed, uppercased and stripped of colons and dashes, so userId 7 with "
        // aa:bb-cc " gives the prefix "u_7_m_AABBCC".
        val u = mac.trim().uppercase(Locale.ROOT).replace(":", "").replace("-", "")
        return "u_${userId}_m_$u"
    }

    fun bloodLipid(userId: Long, mac: String): Float? {
        val p = prefix(userId, mac)
        // Zero is the missing-key default, so a stored value of zero or below also reads back as
        // null.
        val v = prefs.getFloat("${p}_lipid", 0f)
        return if (v > 0f) v else null
    }

    fun uricAcid(userId: Long, mac: String): Int? {
        val p = prefix(userId, mac)
        val v = prefs.getInt("${p}_uric", 0)
        return if (v > 0) v else null
    }

    fun saveBloodLipid(userId: Long, mac: String, value: Float) {
        prefs.edit().putFloat("${prefix(userId, mac)}_lipid", value).apply()
    }

    fun saveUricAcid(userId: Long, mac: String, value: Int) {
        prefs.edit().putInt("${prefix(userId, mac)}_uric", value).apply()
    }
}
