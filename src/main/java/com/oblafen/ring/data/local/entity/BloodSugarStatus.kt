/*
 * Classifies an mmol/L blood sugar reading into a status code and gives each code a Chinese label.
 */
package com.oblafen.ring.data.local.entity

import com.oblafen.ring.core.common.BloodSugarValueFilter

/** 血糖状态常量 */
object BloodSugarStatus {
    const val LOW = "low"
    const val NORMAL = "normal"
    const val HIGH = "high"
    const val UNKNOWN = "unknown"

    /** 由 mmol/L 计算状态 */
    fun fromMmol(value: Float): String {
        if (!BloodSugarValueFilter.isValidMmolL(value)) return UNKNOWN
        return when {
            // Below 3.9 is low; 3.9 through 7.8 inclusive is normal, so 7.8 is normal and 7.9 is
            // high.
            value < 3.9f -> LOW
            value <= 7.8f -> NORMAL
            else -> HIGH
        }
    }

    /** 状态中文 */
    fun displayName(status: String): String = when (status) {
        LOW -> "偏低"
        NORMAL -> "正常"
        HIGH -> "偏高"
        else -> "未知"
    }
}
