/*
 * String codes naming the kind of blood sugar trend, with a Chinese label for each.
 */
package com.oblafen.ring.data.local.entity

object BloodSugarTrendType {
    const val MOSTLY_NORMAL = "mostly_normal"
    const val HIGH_TENDENCY = "high_tendency"
    const val LOW_TENDENCY = "low_tendency"
    const val CONTINUOUS_HIGH = "continuous_high"
    const val CONTINUOUS_LOW = "continuous_low"
    const val MIXED_FLUCTUATION = "mixed_fluctuation"
    const val NIGHT_LOW_TENDENCY = "night_low_tendency"
    const val UNKNOWN = "unknown"

    /**
     * UNKNOWN has no branch of its own, so it and any unrecognized code both fall to the else
     * label.
     */
    fun displayName(type: String): String = when (type) {
        MOSTLY_NORMAL -> "以正常为主"
        HIGH_TENDENCY -> "偏高趋势"
        LOW_TENDENCY -> "偏低趋势"
        CONTINUOUS_HIGH -> "连续偏高"
        CONTINUOUS_LOW -> "连续偏低"
        MIXED_FLUCTUATION -> "高低交替"
        NIGHT_LOW_TENDENCY -> "夜间偏低趋势"
        else -> "暂无趋势"
    }
}
