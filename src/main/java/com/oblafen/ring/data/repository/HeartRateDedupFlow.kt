/*
 * Wraps an upstream flow of heart rate lists so that any collector receives only deduplicated
 * lists.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.HeartRateEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HeartRateDedupFlow(
    private val upstream: Flow<List<HeartRateEntity>>,
) : Flow<List<HeartRateEntity>> {
    override suspend fun collect(collector: FlowCollector<List<HeartRateEntity>>) {
        // Each collect call wraps its own collector, so every subscriber gets its own upstream
        // collection.
        upstream.collect(HeartRateDedupCollector(collector))
    }
}
