/*
 * Maps each upstream sleep day summary to its score, emitting null for a null summary.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.domain.repository.SleepDaySummary

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SleepScoreFlow(
    private val upstream: Flow<SleepDaySummary?>
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        // Each collect starts a fresh upstream collection.
        this.upstream.collect(
            SleepScoreMapCollector(collector)
        )
    }
}
