/*
 * Converts ring raw blood-sugar values, which are tenths of mmol/L, to mmol/L or mg/dL, and checks
 * them against an inclusive mmol/L range; the raw check converts first and then reuses the mmol/L
 * check.
 */
package com.oblafen.ring.core.common

/**
 * 统一的血糖有效性筛选规则。
 *
 * 戒指上报的原始值是 mmol/L 的十倍（56 即 5.6 mmol/L）；有效范围 [MIN_VALID_MMOL_L]..[MAX_VALID_MMOL_L]。
 */
object BloodSugarValueFilter {
    const val MIN_VALID_MMOL_L = 1.0f
    const val MAX_VALID_MMOL_L = 33.3f
    private const val MG_DL_PER_MMOL_L = 18f

    /**
     * Raw 10 gives 1.0 and passes, raw 9 gives 0.9 and fails, and raw 334 gives 33.4 and fails.
     */
    fun isValidRaw(raw: Int): Boolean = isValidMmolL(rawToMmolL(raw))

    fun isValidMmolL(mmolL: Float): Boolean = mmolL in MIN_VALID_MMOL_L..MAX_VALID_MMOL_L

    fun rawToMmolL(raw: Int): Float = raw / 10f

    // Truncates like the mmol/L path: 5.6 mmol/L × 18 = 100.8 gives 100.
    fun rawToMgDl(raw: Int): Int = (rawToMmolL(raw) * MG_DL_PER_MMOL_L).toInt()

    fun invalidReasonRaw(raw: Int): String =
        "bloodSugarRaw=$raw (${rawToMmolL(raw)}mmol/L) outside $MIN_VALID_MMOL_L-${MAX_VALID_MMOL_L}mmol/L"

    fun invalidReasonMmolL(mmolL: Float): String =
        "bloodSugar=${mmolL}mmol/L outside $MIN_VALID_MMOL_L-${MAX_VALID_MMOL_L}mmol/L"
}
