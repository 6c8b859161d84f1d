/*
 * Wraps an upstream flow of blood sugar lists so that any collector receives only deduplicated
 * lists.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.BloodSugarEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BloodSugarDedupFlow(
    private val upstream: Flow<List<BloodSugarEntity>>,
) : Flow<List<BloodSugarEntity>> {
    override suspend fun collect(collector: FlowCollector<List<BloodSugarEntity>>) {
        // Each collect call wraps its own collector, so every subscriber gets its own upstream
        // collection.
        upstream.collect(BloodSugarDedupCollector(collector))
    }
}
