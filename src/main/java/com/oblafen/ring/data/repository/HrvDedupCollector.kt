/*
 * Drops HRV records whose value HrvValueFilter rejects, deduplicates the rest, and passes the
 * result downstream.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.core.common.HrvValueFilter
import com.oblafen.ring.data.local.entity.HrvEntity

import kotlinx.coroutines.flow.FlowCollector

class HrvDedupCollector<T>(
    private val downstream: FlowCollector<List<HrvEntity>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Because the filter runs before deduplication, rejected readings never take part in
        // deduplication.
        @Suppress("UNCHECKED_CAST")
        downstream.emit(
            (value as List<HrvEntity>)
                .filter { HrvValueFilter.isValid(it.hrvValue) }
                .deduplicateHrvRecords(),
        )
    }
}
