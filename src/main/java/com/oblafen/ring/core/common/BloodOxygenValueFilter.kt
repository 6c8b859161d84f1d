/*
 * Checks SpO2 percentages against an inclusive 70 to 100 range and builds the log text for a
 * rejected sample.
 */
package com.oblafen.ring.core.common

/**
 * 统一的血氧有效性筛选规则：[MIN_VALID_SPO2]..[MAX_VALID_SPO2] 之外视为异常样本。
 */
object BloodOxygenValueFilter {
    const val MIN_VALID_SPO2 = 70
    const val MAX_VALID_SPO2 = 100

    /**
     * Both ends count as valid: 70 and 100 pass, and 69 fails.
     */
    fun isValidSpo2(spo2: Int): Boolean = spo2 in MIN_VALID_SPO2..MAX_VALID_SPO2

    fun invalidReason(spo2: Int): String = "spo2=$spo2 outside $MIN_VALID_SPO2-$MAX_VALID_SPO2%"
}
