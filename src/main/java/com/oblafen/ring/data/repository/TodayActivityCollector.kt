/*
 * Reduces each emitted list of daily activity summaries to the first one whose dateKey equals
 * todayKey. It emits null when nothing matches or the list is empty.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.ActivityDailySummaryEntity

import kotlinx.coroutines.flow.FlowCollector

internal class TodayActivityCollector(
    private val collector: FlowCollector<ActivityDailySummaryEntity?>,
    private val todayKey: String,
) : FlowCollector<List<ActivityDailySummaryEntity>> {
    override suspend fun emit(value: List<ActivityDailySummaryEntity>) {
        collector.emit(value.firstOrNull { it.dateKey == todayKey })
    }
}
