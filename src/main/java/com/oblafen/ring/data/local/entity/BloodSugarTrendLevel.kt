/*
 * String codes for a blood sugar trend level, each with a Chinese label; unrecognized codes get
 * the INSUFFICIENT label.
 */
package com.oblafen.ring.data.local.entity

object BloodSugarTrendLevel {
    const val INSUFFICIENT = "insufficient"
    const val STABLE = "stable"
    const val ATTENTION = "attention"
    const val ABNORMAL = "abnormal"

    fun displayName(level: String): String = when (level) {
        ABNORMAL -> "波动明显"
        ATTENTION -> "存在波动"
        STABLE -> "整体稳定"
        else -> "数据不足"
    }
}
