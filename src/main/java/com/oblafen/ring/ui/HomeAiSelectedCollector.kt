/*
 * Receives the selected daily analysis for the home AI card and logs it. It turns the entity's
 * result JSON into display text in the input's language, using the view model's resolver, and
 * emits the resulting UI state downstream.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.entity.DailyAnalysisEntity

import kotlinx.coroutines.flow.FlowCollector

internal class HomeAiSelectedCollector(
    private val downstream: FlowCollector<HomeAiHealthAnalysisUiState>,
    private val input: HomeAiInput,
    private val model: MainViewModel
) : FlowCollector<DailyAnalysisEntity?> {
    override suspend fun emit(entity: DailyAnalysisEntity?) {
                AppLogger.d(
                    "MainViewModel",
                    "home AI selected: currentDate=${input.currentDateKey}, selected=${entity?.analysisDate}/${entity?.metricType}/score=${entity?.score}/device=${entity?.deviceId}"
                )
                // A null entity skips the resolver, so buildHomeAiHealthAnalysis receives null for
                // both the entity and the display text.
                val displayResult = if (entity == null) {
                    null
                } else {
                    model.aiAnalysisTextResolver.resolve(
                        entity.resultJson,
                        input.languageTag
                    )
                }
                // This emit runs inside the upstream collection, so the next upstream value is
                // handled only after it returns.
                downstream.emit(buildHomeAiHealthAnalysis(entity, displayResult))
    }
}
