/*
 * Turns a flow of sleep day summaries into plain sleep summaries, logging each value with the
 * given date key on the way.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.domain.repository.SleepDaySummary
import com.oblafen.ring.domain.repository.SleepSummary

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SleepSummaryFlow(
    private val upstream: Flow<SleepDaySummary?>,
    private val dateKey: DateKey
) : Flow<SleepSummary?> {
    override suspend fun collect(collector: FlowCollector<SleepSummary?>) {
        // The date key is used only in the log line.
        this.upstream.collect(
            SleepSummaryMapCollector(collector, dateKey)
        )
    }
}
