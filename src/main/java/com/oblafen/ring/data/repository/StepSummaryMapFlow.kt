/*
 * Maps each emitted list of daily activity summaries to a StepSummary built from the first entry
 * only. It copies that entry's steps, distance, calories and update time.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.ActivityDailySummaryEntity
import com.oblafen.ring.domain.repository.StepSummary

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

internal class StepSummaryMapFlow(
    private val upstream: Flow<List<ActivityDailySummaryEntity>>
) : Flow<StepSummary?> {
    override suspend fun collect(collector: FlowCollector<StepSummary?>) {
        // Later entries are ignored, so the upstream order decides which day is reported. An empty
        // list emits null.
        upstream.collect { summaries ->
            val summary = summaries.firstOrNull()?.let {
                StepSummary(
                    totalSteps = it.totalSteps,
                    totalDistanceMeters = it.totalDistance,
                    totalCaloriesKcal = it.totalCalories,
                    updatedAt = it.updatedAt
                )
            }
            collector.emit(summary)
        }
    }
}
