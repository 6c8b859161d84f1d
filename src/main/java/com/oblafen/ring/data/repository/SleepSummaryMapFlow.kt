/*
 * Maps each emitted list of sleep sessions into one SleepSummary. Its total, deep, light and REM
 * minutes are each summed across every session in the list.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.domain.repository.SleepSummary

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

internal class SleepSummaryMapFlow(
    private val upstream: Flow<List<SleepSessionEntity>>
) : Flow<SleepSummary?> {
    override suspend fun collect(collector: FlowCollector<SleepSummary?>) {
        // An empty list yields null rather than a summary of zeros. For example, sessions of 300
        // and 120 total minutes give 420.
        upstream.collect { sessions ->
            val summary = if (sessions.isEmpty()) null else SleepSummary(
                totalMinutes = sessions.sumOf { it.totalMinutes },
                deepMinutes = sessions.sumOf { it.deepMinutes },
                lightMinutes = sessions.sumOf { it.lightMinutes },
                remMinutes = sessions.sumOf { it.remMinutes }
            )
            collector.emit(summary)
        }
    }
}
