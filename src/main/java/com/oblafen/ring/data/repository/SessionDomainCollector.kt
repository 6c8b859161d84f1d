/*
 * Wraps a downstream collector so each emitted session entity is mapped to its domain form before
 * being forwarded; a null entity is forwarded as null.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity
import com.oblafen.ring.domain.sport.SportSession

import kotlinx.coroutines.flow.FlowCollector

internal class SessionDomainCollector(
    private val collector: FlowCollector<SportSession?>,
) : FlowCollector<SportSessionEntity?> {
    override suspend fun emit(value: SportSessionEntity?) {
        collector.emit(value?.toDomainSportSession())
    }
}
