/*
 * Wraps an HRV list flow so that each collection routes upstream emissions through
 * HrvDedupCollector, which receives the downstream collector.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.HrvEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HrvMapFlow(private val upstream: Flow<List<HrvEntity>>) : Flow<List<HrvEntity>> {
    override suspend fun collect(collector: FlowCollector<List<HrvEntity>>) {
        upstream.collect(HrvDedupCollector(collector))
    }
}
