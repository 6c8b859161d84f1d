/*
 * Holds blood sugar fluctuation level codes and maps each code to a display label.
 */
package com.oblafen.ring.data.local.entity

object BloodSugarFluctuationLevel {
    const val UNKNOWN = "unknown"
    const val NONE = "none"
    const val MILD = "mild"
    const val MODERATE = "moderate"
    const val FREQUENT = "frequent"

    /**
     * UNKNOWN and any unlisted string fall through to the else label.
     */
    fun displayName(level: String): String {
        return when (level) {
            NONE -> "波动较少"
            MILD -> "轻微波动"
            MODERATE -> "波动较多"
            FREQUENT -> "波动频繁"
            else -> "暂无波动"
        }
    }
}
