/*
 * Wraps a pressure list flow. For each emitted list, it keeps only the readings that
 * PressureValueFilter accepts and then emits the result of deduplicatePressureRecords.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.core.common.PressureValueFilter
import com.oblafen.ring.data.local.entity.PressureEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

internal class PressureMapFlow(private val upstream: Flow<List<PressureEntity>>) : Flow<List<PressureEntity>> {
    override suspend fun collect(collector: FlowCollector<List<PressureEntity>>) {
        upstream.collect { records ->
            // Drop out-of-range readings before removing duplicates
            val validRecords = records.filter { PressureValueFilter.isValid(it.pressureValue) }
            // Emits once for each upstream list, even when filtering leaves nothing.
            collector.emit(validRecords.deduplicatePressureRecords())
        }
    }
}
