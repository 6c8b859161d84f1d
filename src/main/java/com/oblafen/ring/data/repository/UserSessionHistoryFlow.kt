/*
 * Wraps a session-list flow so each collection runs the source through
 * UserSessionHistoryCollector, yielding only history-visible sessions for every emission.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UserSessionHistoryFlow(
    private val source: Flow<List<SportSessionEntity>>,
) : Flow<List<SportSessionEntity>> {
    override suspend fun collect(collector: FlowCollector<List<SportSessionEntity>>) {
        source.collect(UserSessionHistoryCollector(collector))
    }
}
