/*
 * Loads a sport session by id, applies the given transform, and upserts the result only when it is
 * a different instance. A missing row or a null transform result returns null without writing.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.SportSessionEntity

internal class MutateSessionBlock(
    private val repository: SportRepositoryImpl,
    private val sessionId: String,
    private val transform: (SportSessionEntity) -> SportSessionEntity?,
) : suspend () -> SportSessionEntity? {
    override suspend fun invoke(): SportSessionEntity? {
        val previous = repository.db.sportSessionDao().getById(sessionId) ?: return null
        val updated = transform(previous) ?: return null
        // Only write when the transform produced a new instance
        if (updated !== previous) {
            repository.db.sportSessionDao().upsert(updated)
        }
        return updated
    }
}
