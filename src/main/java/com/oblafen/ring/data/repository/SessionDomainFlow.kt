/*
 * Adapts an entity flow into a domain-session flow by collecting the source through a
 * SessionDomainCollector, so mapping runs per collection and per emitted value.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity
import com.oblafen.ring.domain.sport.SportSession

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SessionDomainFlow(
    private val source: Flow<SportSessionEntity?>,
) : Flow<SportSession?> {
    override suspend fun collect(collector: FlowCollector<SportSession?>) {
        source.collect(SessionDomainCollector(collector))
    }
}
