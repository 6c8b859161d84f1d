package com.oblafen.ring.ui

import com.oblafen.ring.domain.repository.SleepDaySummary

import kotlinx.coroutines.flow.FlowCollector

/** Forwards the score of each upstream sleep day summary, or null when there is none. */
class SleepScoreMapCollector<T>(
    private val downstream: FlowCollector<Int?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws ClassCastException if upstream emits anything other than a
        // SleepDaySummary or null.
        val summary: SleepDaySummary? = value as SleepDaySummary?
        this.downstream.emit(summary?.score)
    }
}
