/*
 * Converts each sleep day summary into a sleep summary of its four minute totals, logging every
 * value first, including null ones.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.domain.repository.SleepDaySummary
import com.oblafen.ring.domain.repository.SleepSummary

import kotlinx.coroutines.flow.FlowCollector

/** Logs each sleep day summary and forwards it as a plain sleep summary. */
class SleepSummaryMapCollector<T>(
    private val downstream: FlowCollector<SleepSummary?>,
    private val dateKey: DateKey
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Checked cast: a value that is neither null nor a SleepDaySummary throws
        // ClassCastException before anything is logged or emitted.
        val summary: SleepDaySummary? = value as SleepDaySummary?
        AppLogger.d("MainViewModel", "home sleep summary emit: date=" + dateKey.toString() + ", total=" + summary?.totalMinutes + ", deep=" + summary?.deepMinutes + ", light=" + summary?.lightMinutes + ", rem=" + summary?.remMinutes + ", score=" + summary?.score)
        // The score is logged but dropped, and a null summary is forwarded as null rather than
        // skipped.
        this.downstream.emit(
            if (summary != null) SleepSummary(
                totalMinutes = summary.totalMinutes,
                deepMinutes = summary.deepMinutes,
                lightMinutes = summary.lightMinutes,
                remMinutes = summary.remMinutes
            ) else null
        )
    }
}
