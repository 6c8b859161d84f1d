/*
 * Deduplicates each emitted blood pressure list before handing it to the wrapped downstream
 * collector.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.BloodPressureEntity

import kotlinx.coroutines.flow.FlowCollector

class BloodPressureDedupCollector<T>(
    private val downstream: FlowCollector<List<BloodPressureEntity>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Only the List type is checked at runtime, and element types are not checked.
        @Suppress("UNCHECKED_CAST")
        downstream.emit((value as List<BloodPressureEntity>).deduplicateBloodPressureRecords())
    }
}
