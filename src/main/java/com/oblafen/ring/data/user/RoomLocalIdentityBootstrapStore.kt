/*
 * Keeps the local user profile and app state in Room as one pair, read and created together inside
 * a single transaction. Both read and initializeIfAbsent go through readInsideTransaction, which
 * fails when only one of the two rows exists.
 */
package com.oblafen.ring.data.user

import androidx.room.withTransaction

import com.oblafen.ring.data.local.AppDatabase

class RoomLocalIdentityBootstrapStore(
    private val database: AppDatabase,
) : LocalIdentityBootstrapStore {

    override suspend fun read(): LocalIdentitySnapshot? =
        database.withTransaction { readInsideTransaction() }

    override suspend fun initializeIfAbsent(
        candidate: LocalIdentitySnapshot,
    ): LocalIdentitySnapshot = database.withTransaction {
        // An existing pair wins: the candidate is ignored and the stored snapshot is returned, so
        // a repeated call writes nothing.
        readInsideTransaction()?.let { return@withTransaction it }
        database.userProfileDao().upsert(candidate.user.toEntity())
        database.appStateDao().upsert(candidate.appState.toEntity())
        readInsideTransaction()
            ?: error("Room 用户身份写入后回读失败")
    }

    private suspend fun readInsideTransaction(): LocalIdentitySnapshot? {
        val userEntity = database.userProfileDao().findCurrent()
        val appStateEntity = database.appStateDao().findCurrent()
        // Both rows must be present or both absent; half a pair throws IllegalStateException
        // rather than being treated as empty.
        check((userEntity == null) == (appStateEntity == null)) {
            "Room 单行用户与 App 状态不完整"
        }
        if (userEntity == null || appStateEntity == null) return null
        return LocalIdentitySnapshot(
            user = userEntity.toDomain(),
            appState = appStateEntity.toDomain(),
        )
    }
}
