/*
 * Chooses which home AI health analysis stream to use for one input snapshot, then sends all of
 * its values to the given collector. A missing user or device ID gives one default state, a
 * background app gives nothing, and otherwise HomeAiHealthFlow maps the repository report for the
 * current date, debounced.
 */
package com.oblafen.ring.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf

internal class HomeAiHealthAnalysisFlow(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke(collector: FlowCollector<HomeAiHealthAnalysisUiState>, input: HomeAiInput) {
        val userId = input.userId
        val deviceId = input.deviceId
        val flow: Flow<HomeAiHealthAnalysisUiState> = if (userId != null && deviceId != null) {
            if (!input.isForeground) {
                // Nothing is emitted while the app is in the background.
                emptyFlow<HomeAiHealthAnalysisUiState>()
            } else {
                // With a 300 ms debounce, only the last value of a quick burst reaches the
                // collector.
                HomeAiHealthFlow(
                    viewModel.aiAnalysisRepository.observeHomeAiReport(userId, deviceId, input.currentDateKey),
                    input,
                    viewModel
                )
                    .debounce(300L)
            }
        } else {
            flowOf(HomeAiHealthAnalysisUiState())
        }
        // emitAll suspends until the chosen flow completes; the empty and single-value branches
        // complete at once.
        collector.emitAll(flow)
    }
}
