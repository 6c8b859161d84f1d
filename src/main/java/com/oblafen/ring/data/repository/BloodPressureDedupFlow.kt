/*
 * Wraps an upstream flow of blood pressure lists so that any collector receives only deduplicated
 * lists.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.BloodPressureEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BloodPressureDedupFlow(
    private val upstream: Flow<List<BloodPressureEntity>>,
) : Flow<List<BloodPressureEntity>> {
    override suspend fun collect(collector: FlowCollector<List<BloodPressureEntity>>) {
        // Each collect call wraps its own collector, so every subscriber gets its own upstream
        // collection.
        upstream.collect(BloodPressureDedupCollector(collector))
    }
}
