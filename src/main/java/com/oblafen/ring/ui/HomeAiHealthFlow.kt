/*
 * Turns a flow of nullable daily analysis entities into a flow of home AI health UI states. Each
 * collect call subscribes to the upstream again and routes every value through a new
 * HomeAiSelectedCollector, which resolves text through the view model and passes the result to the
 * caller's collector.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.data.local.entity.DailyAnalysisEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HomeAiHealthFlow(
    private val upstream: Flow<DailyAnalysisEntity?>,
    private val input: HomeAiInput,
    private val model: MainViewModel
) : Flow<HomeAiHealthAnalysisUiState> {
    override suspend fun collect(collector: FlowCollector<HomeAiHealthAnalysisUiState>) {
                upstream.collect(
                    HomeAiSelectedCollector(
                        downstream = collector,
                        input = input,
                        model = model
                    )
                )
    }
}
