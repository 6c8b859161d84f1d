/*
 * Declares access to stored daily analyses: a stream of the home report for a user, device and
 * current date, plus two selectors that each pick one entry from a list the caller already holds.
 */
package com.oblafen.ring.domain.repository

import com.oblafen.ring.data.local.entity.DailyAnalysisEntity
import com.oblafen.ring.domain.date.DateKey

import kotlinx.coroutines.flow.Flow

interface AiAnalysisRepository {
    fun observeHomeAiReport(userId: String, deviceId: String, currentDateKey: DateKey): Flow<DailyAnalysisEntity?>
    /**
     * Returns null when the list holds no match.
     */
    fun selectHealthSummaryAnalysis(analyses: List<DailyAnalysisEntity>, deviceId: String): DailyAnalysisEntity?
    fun selectMetricAnalysis(
        analyses: List<DailyAnalysisEntity>,
        deviceId: String,
        vararg metricTypes: String
    ): DailyAnalysisEntity?
}
