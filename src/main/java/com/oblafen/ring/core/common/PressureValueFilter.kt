/*
 * Validates stress scores in an inclusive 1 to 100 range and rebuilds a score from the integer and
 * decimal parts the ring reports.
 */
package com.oblafen.ring.core.common

/**
 * 统一的压力值（0-100）有效性筛选规则：[MIN_VALID]..[MAX_VALID] 之外视为异常样本。
 */
object PressureValueFilter {
    const val MIN_VALID = 1f
    const val MAX_VALID = 100f

    fun isValid(value: Float): Boolean = value in MIN_VALID..MAX_VALID

    fun isValid(value: Int): Boolean = isValid(value.toFloat())

    fun invalidReason(value: Float): String = "pressure=$value outside $MIN_VALID-$MAX_VALID"

    fun invalidReason(value: Int): String = invalidReason(value.toFloat())

    /**
     * 戒指把压力拆成整数与小数两段、按十分之一上报（5 和 3 即 53）；结果无效时返回 null。
     */
    fun fromSdkParts(integerPart: Int, decimalPart: Int): Float? =
        "$integerPart.$decimalPart".toFloatOrNull()?.times(10f)?.takeIf { isValid(it) }
}
