/*
 * Maps each incoming ActivityOverview to a StepSummary for the downstream collector, copying
 * steps, distance, calories and update time. A null overview is forwarded as null.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.domain.repository.ActivityOverview
import com.oblafen.ring.domain.repository.StepSummary
import kotlinx.coroutines.flow.FlowCollector

internal class ActivitySummaryCollector<T>(
    private val collector: FlowCollector<StepSummary?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The unchecked cast throws ClassCastException for any non-null value that is not an
        // ActivityOverview.
        collector.emit(
            (value as ActivityOverview?)?.let { overview ->
                StepSummary(overview.steps, overview.distanceMeters, overview.caloriesKcal, overview.updatedAt)
            }
        )
    }
}
