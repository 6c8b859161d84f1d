/*
 * Deduplicates each emitted heart rate list before handing it to the wrapped collector.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.HeartRateEntity

import kotlinx.coroutines.flow.FlowCollector

class HeartRateDedupCollector<T>(
    private val downstream: FlowCollector<List<HeartRateEntity>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Only the List type is checked at runtime, and element types are not checked.
        @Suppress("UNCHECKED_CAST")
        downstream.emit((value as List<HeartRateEntity>).deduplicateHeartRateRecords())
    }
}
