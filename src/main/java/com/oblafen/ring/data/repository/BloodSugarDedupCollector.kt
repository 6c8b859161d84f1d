/*
 * Deduplicates each emitted blood sugar list before handing it to the wrapped collector.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.BloodSugarEntity

import kotlinx.coroutines.flow.FlowCollector

class BloodSugarDedupCollector<T>(
    private val downstream: FlowCollector<List<BloodSugarEntity>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Only the List type is checked at runtime, and element types are not checked.
        @Suppress("UNCHECKED_CAST")
        downstream.emit((value as List<BloodSugarEntity>).deduplicateBloodSugarRecords())
    }
}
