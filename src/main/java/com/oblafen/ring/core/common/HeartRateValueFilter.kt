/*
 * Checks heart rate against an inclusive 30 to 220 bpm range and formats the rejection message for
 * logs.
 */
package com.oblafen.ring.core.common

/**
 * 统一的心率有效性筛选规则：[MIN_VALID_BPM]..[MAX_VALID_BPM] 之外视为异常样本。
 */
object HeartRateValueFilter {
    const val MIN_VALID_BPM = 30
    const val MAX_VALID_BPM = 220

    fun isValidBpm(bpm: Int): Boolean = bpm in MIN_VALID_BPM..MAX_VALID_BPM

    fun invalidReason(bpm: Int): String = "heartRate=$bpm outside $MIN_VALID_BPM-${MAX_VALID_BPM}bpm"
}
