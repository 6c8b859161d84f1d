/*
 * Wraps a session-list flow so each collection passes the source through SessionHistoryCollector,
 * emitting only history-visible sessions; nothing is filtered until collect runs.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SessionHistoryFlow(
    private val source: Flow<List<SportSessionEntity>>,
) : Flow<List<SportSessionEntity>> {
    override suspend fun collect(collector: FlowCollector<List<SportSessionEntity>>) {
        source.collect(SessionHistoryCollector(collector))
    }
}
