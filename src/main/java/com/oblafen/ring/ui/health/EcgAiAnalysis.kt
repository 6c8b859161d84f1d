/*
 * Holds optional analysis values for an ECG, with a flag telling whether any were present and a
 * label naming the source.
 */
package com.oblafen.ring.ui.health

import com.yucheng.ycbtsdk.bean.HealthNormBean

private data class EcgAiAnalysis(
    val hasAiData: Boolean,
    val aiHeartRate: Int?,
    val aiHrv: Int?,
    val diagnoseType: Int?,
    val isAfib: Boolean?,
    val healthNorm: HealthNormBean?,
    val source: String,
) {
    companion object {
        /**
         * Builds a result with hasAiData false and every value null, keeping only the given
         * source.
         */
        fun empty(source: String): EcgAiAnalysis {
            return EcgAiAnalysis(
                hasAiData = false,
                aiHeartRate = null,
                aiHrv = null,
                diagnoseType = null,
                isAfib = null,
                healthNorm = null,
                source = source,
            )
        }
    }
}
