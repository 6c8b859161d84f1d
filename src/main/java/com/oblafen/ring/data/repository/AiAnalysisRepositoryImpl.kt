/*
 * Streams the report shown on the home screen, picked from stored daily analyses.
 * observeHomeAiReport combines the DAO rows for the two days before the given date with a polled
 * Boolean and picks a health-summary entry for the device through the selection methods. Because
 * the cutoff check is re-polled each minute, the result can change when the clock crosses it even
 * if no row changes.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.dao.DailyAnalysisDao
import com.oblafen.ring.data.local.entity.DailyAnalysisEntity
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.domain.repository.AiAnalysisRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import java.util.Locale
import kotlin.coroutines.CoroutineContext

class AiAnalysisRepositoryImpl(
    private val dailyAnalysisDao: DailyAnalysisDao,
    private val ioContext: CoroutineContext,
    private val isBeforeFallbackCutoff: () -> Boolean,
) : AiAnalysisRepository {

    override fun observeHomeAiReport(
        userId: String,
        deviceId: String,
        currentDateKey: DateKey,
    ): Flow<DailyAnalysisEntity?> {
        // For the day before currentDateKey the offsets are -1 and -2.
        val yesterday = currentDateKey.plusDays(-1)
        val dayBeforeYesterday = currentDateKey.plusDays(-2)

        // combine waits until all three flows have emitted once; the fallback flow emits at once,
        // so the first result is not held back by its delay.
        return combine(
            dailyAnalysisDao.observeAnalysisByDate(userId, yesterday.value),
            dailyAnalysisDao.observeAnalysisByDate(userId, dayBeforeYesterday.value),
            fallbackWindowFlow(),
        ) { currentAnalyses, previousAnalyses, canUseFallback ->
            // The older day's report is only used while the fallback window is open.
            selectHealthSummaryAnalysis(currentAnalyses, deviceId)
                ?: if (canUseFallback) selectHealthSummaryAnalysis(previousAnalyses, deviceId) else null
        }.flowOn(ioContext)
    }

    override fun selectHealthSummaryAnalysis(
        analyses: List<DailyAnalysisEntity>,
        deviceId: String,
    ): DailyAnalysisEntity? = selectMetricAnalysis(analyses, deviceId, HEALTH_SUMMARY_METRIC)

    override fun selectMetricAnalysis(
        analyses: List<DailyAnalysisEntity>,
        deviceId: String,
        vararg metricTypes: String,
    ): DailyAnalysisEntity? {
        // Type matching ignores case; with no metric types the set is empty and the result is
        // null.
        val accepted = metricTypes.map { it.lowercase(Locale.ROOT) }.toSet()
        // An entry with neither timestamp ranks as 0, so any timestamped entry beats it; among
        // equal times the first in the list wins.
        return analyses.forDevice(deviceId).asSequence()
            .filter { it.metricType.lowercase(Locale.ROOT) in accepted }
            .maxByOrNull { it.updatedAt ?: it.createdAt ?: 0L }
    }

    // Entries without a device id match any device; if nothing matches, all entries are kept.
    private fun List<DailyAnalysisEntity>.forDevice(deviceId: String): List<DailyAnalysisEntity> =
        filter { it.deviceId == null || it.deviceId == deviceId }
            .takeIf { it.isNotEmpty() }
            ?: this

    /**
     * The loop runs until the collector cancels, and distinctUntilChanged passes on only changes
     * of the value.
     */
    private fun fallbackWindowFlow(): Flow<Boolean> = flow {
        while (true) {
            emit(isBeforeFallbackCutoff())
            delay(FALLBACK_WINDOW_CHECK_MILLIS)
        }
    }.distinctUntilChanged()

    private companion object {
        const val HEALTH_SUMMARY_METRIC = "health_summary"
        const val FALLBACK_WINDOW_CHECK_MILLIS = 60_000L
    }
}
