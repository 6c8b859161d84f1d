/*
 * Forwards each emitted list of session entities after dropping those for which isVisibleInHistory
 * is false; an empty filtered list is still emitted.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

import kotlinx.coroutines.flow.FlowCollector

internal class SessionHistoryCollector(
    private val collector: FlowCollector<List<SportSessionEntity>>,
) : FlowCollector<List<SportSessionEntity>> {
    override suspend fun emit(value: List<SportSessionEntity>) {
        val filtered = value.filter { it.isVisibleInHistory() }
        collector.emit(filtered)
    }
}
