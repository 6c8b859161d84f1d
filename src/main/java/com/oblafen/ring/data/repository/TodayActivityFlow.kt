/*
 * Turns a flow of daily summary lists into a flow of one day's summary by collecting through
 * TodayActivityCollector. todayKey is fixed at construction, so every collection uses the key the
 * flow was built with.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.ActivityDailySummaryEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TodayActivityFlow(
    private val source: Flow<List<ActivityDailySummaryEntity>>,
    private val todayKey: String,
) : Flow<ActivityDailySummaryEntity?> {
    override suspend fun collect(collector: FlowCollector<ActivityDailySummaryEntity?>) {
        source.collect(TodayActivityCollector(collector, todayKey))
    }
}
