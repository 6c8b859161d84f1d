/*
 * Checks HRV in milliseconds against an inclusive 1 to 300 range; the Int overloads widen to Float
 * and reuse the Float versions.
 */
package com.oblafen.ring.core.common

/**
 * 统一的 HRV（毫秒）有效性筛选规则：[MIN_VALID_MS]..[MAX_VALID_MS] 之外视为异常样本。
 */
object HrvValueFilter {
    const val MIN_VALID_MS = 1f
    const val MAX_VALID_MS = 300f

    fun isValid(value: Float): Boolean = value in MIN_VALID_MS..MAX_VALID_MS

    fun isValid(value: Int): Boolean = isValid(value.toFloat())

    fun invalidReason(value: Float): String = "hrv=$value outside $MIN_VALID_MS-${MAX_VALID_MS}ms"

    /**
     * An Int input prints with a decimal in the message: 0 gives hrv=0.0.
     */
    fun invalidReason(value: Int): String = invalidReason(value.toFloat())
}
