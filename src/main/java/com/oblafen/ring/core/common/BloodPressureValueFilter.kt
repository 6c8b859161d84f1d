/*
 * Validates a systolic and diastolic pair against two inclusive ranges plus an ordering rule, and
 * builds one message for a rejected pair.
 */
package com.oblafen.ring.core.common

/**
 * 统一的血压有效性筛选规则：收缩压、舒张压各自在范围内，且收缩压高于舒张压。
 */
object BloodPressureValueFilter {
    const val MIN_VALID_SYSTOLIC = 60
    const val MAX_VALID_SYSTOLIC = 250
    const val MIN_VALID_DIASTOLIC = 30
    const val MAX_VALID_DIASTOLIC = 150

    /**
     * All three checks must hold: 120/80 passes, 120/160 fails the diastolic range, and 90/90
     * fails because systolic must be strictly higher.
     */
    fun isValid(systolic: Int, diastolic: Int): Boolean =
        systolic in MIN_VALID_SYSTOLIC..MAX_VALID_SYSTOLIC &&
            diastolic in MIN_VALID_DIASTOLIC..MAX_VALID_DIASTOLIC &&
            systolic > diastolic

    /**
     * The message lists every limit and does not say which check failed.
     */
    fun invalidReason(systolic: Int, diastolic: Int): String =
        "bloodPressure=$systolic/$diastolic outside $MIN_VALID_SYSTOLIC-$MAX_VALID_SYSTOLIC/" +
            "$MIN_VALID_DIASTOLIC-${MAX_VALID_DIASTOLIC}mmHg or systolic<=diastolic"
}
