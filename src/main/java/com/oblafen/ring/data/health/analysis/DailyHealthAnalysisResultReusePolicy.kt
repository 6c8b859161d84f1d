/*
 * Decides whether an already stored daily analysis can be returned instead of recomputing it.
 * Reuse needs a matching status, a record no older than its source data, and the content checks
 * from DailyHealthAnalysisResultInspector.
 */
package com.oblafen.ring.data.health.analysis

import com.oblafen.ring.data.local.entity.DailyAnalysisEntity

object DailyHealthAnalysisResultReusePolicy {
    fun canReuse(
        existing: DailyAnalysisEntity?,
        sourceUpdatedAt: Long,
        expectedComponentScores: Map<String, Int>,
        expectedStatus: String,
        requireComparison: Boolean,
        requireCompactAdvice: Boolean,
    ): Boolean {
        if (existing == null) return false
        // updatedAt takes precedence over createdAt, and with both null the version is 0, so any
        // positive sourceUpdatedAt rejects reuse. For example, a source at 1000 against a
        // createdAt of 900 fails.
        val existingVersion = existing.updatedAt ?: existing.createdAt ?: 0L
        return existing.status == expectedStatus &&
            sourceUpdatedAt <= existingVersion &&
            DailyHealthAnalysisResultInspector.hasCurrentContentVersion(existing.resultJson) &&
            DailyHealthAnalysisResultInspector.hasCurrentScoringRuleVersion(existing.resultJson) &&
            DailyHealthAnalysisResultInspector.hasComponentScores(
                existing.resultJson,
                expectedComponentScores,
            ) &&
            (!requireComparison ||
                DailyHealthAnalysisResultInspector.hasComparison(existing.resultJson)) &&
            (!requireCompactAdvice ||
                DailyHealthAnalysisResultInspector.hasCompactAdvice(existing.resultJson))
    }
}
