/*
 * Wraps an upstream flow of blood oxygen lists so that any collector receives only deduplicated
 * lists.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.BloodOxygenEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BloodOxygenDedupFlow(
    private val upstream: Flow<List<BloodOxygenEntity>>,
) : Flow<List<BloodOxygenEntity>> {
    override suspend fun collect(collector: FlowCollector<List<BloodOxygenEntity>>) {
        // Each collect call wraps its own collector, so every subscriber gets its own upstream
        // collection.
        upstream.collect(BloodOxygenDedupCollector(collector))
    }
}
