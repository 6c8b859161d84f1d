/*
 * Forwards each emitted session list with entries failing isVisibleInHistory removed, filtering
 * the same way as SessionHistoryCollector; empty lists are still passed on.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

import kotlinx.coroutines.flow.FlowCollector

internal class UserSessionHistoryCollector(
    private val collector: FlowCollector<List<SportSessionEntity>>,
) : FlowCollector<List<SportSessionEntity>> {
    override suspend fun emit(value: List<SportSessionEntity>) {
        val filtered = value.filter { it.isVisibleInHistory() }
        collector.emit(filtered)
    }
}
