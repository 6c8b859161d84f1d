/*
 * Copies each activity overview's steps, distance, calories and update time into a step summary
 * field for field, emitting null for null input.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.domain.repository.ActivityOverview
import com.oblafen.ring.domain.repository.StepSummary

import kotlinx.coroutines.flow.FlowCollector

/** Forwards each activity overview as a step summary, or null when there is none. */
class StepSummaryMapCollector<T>(
    private val downstream: FlowCollector<StepSummary?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A non-null value of another type throws ClassCastException here, so nothing is emitted
        // for it.
        val overview: ActivityOverview? = value as ActivityOverview?
        this.downstream.emit(
            if (overview != null) StepSummary(
                totalSteps = overview.steps,
                totalDistanceMeters = overview.distanceMeters,
                totalCaloriesKcal = overview.caloriesKcal,
                updatedAt = overview.updatedAt
            ) else null
        )
    }
}
