/*
 * Maps a flow of activity overviews to step summaries, passing null through for a null overview.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.domain.repository.ActivityOverview
import com.oblafen.ring.domain.repository.StepSummary

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StepSummaryFlow(
    private val upstream: Flow<ActivityOverview?>
) : Flow<StepSummary?> {
    override suspend fun collect(collector: FlowCollector<StepSummary?>) {
        // Every collect re-collects the upstream flow.
        this.upstream.collect(
            StepSummaryMapCollector(collector)
        )
    }
}
