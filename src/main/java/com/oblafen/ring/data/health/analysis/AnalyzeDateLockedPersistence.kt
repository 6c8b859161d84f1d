/*
 * Saves one metric's daily analysis row for a user and device, then brings that metric's alert
 * records in line with the matched rules. When a prior row exists, its id and createdAt are
 * carried over. Otherwise id 0 and nowMillis are used.
 */
package com.oblafen.ring.data.health.analysis

import com.oblafen.ring.data.local.entity.DailyAnalysisEntity
import com.oblafen.ring.data.local.entity.HealthRuleConfigEntity

private class AnalyzeDateLockedPersistence(
    private val coordinator: DailyHealthAnalysisCoordinator,
    private val existing: DailyAnalysisEntity?,
    private val userId: String,
    private val normalizedDeviceId: String,
    private val metric: DailyHealthScoreMetric,
    private val source: DailyHealthMetricSource,
    private val resultJson: String,
    private val nowMillis: Long,
    private val matchedRules: List<HealthRuleConfigEntity>,
) {
    suspend fun run() {
        // The analysis row is written before the alerts are synced, so a failed insert stops run
        // before any alert change.
        coordinator.db.dailyAnalysisDao().insert(
            DailyAnalysisEntity(
                id = existing?.id ?: 0L,
                userId = userId,
                deviceId = normalizedDeviceId,
                metricType = metric.rawValue,
                analysisDate = source.analysisDate,
                score = source.score,
                status = DailyHealthAnalysisResultBuilder.status(source.score),
                resultJson = resultJson,
                uploadStatus = 0,
                createdAt = existing?.createdAt ?: nowMillis,
                updatedAt = maxOf(nowMillis, source.sourceUpdatedAt),
            ),
        )
        coordinator.syncAlertRecords(
            userId = userId,
            deviceId = normalizedDeviceId,
            metricType = metric.rawValue,
            matchedRules = matchedRules,
            nowMillis = nowMillis,
        )
    }
}
