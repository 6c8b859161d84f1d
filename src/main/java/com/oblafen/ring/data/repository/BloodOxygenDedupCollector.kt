/*
 * Deduplicates each emitted blood oxygen list before handing it to the wrapped collector.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.BloodOxygenEntity

import kotlinx.coroutines.flow.FlowCollector

class BloodOxygenDedupCollector<T>(
    private val downstream: FlowCollector<List<BloodOxygenEntity>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Only the List type is checked at runtime, and a value that is not a List throws
        // ClassCastException.
        @Suppress("UNCHECKED_CAST")
        downstream.emit((value as List<BloodOxygenEntity>).deduplicateBloodOxygenRecords())
    }
}
