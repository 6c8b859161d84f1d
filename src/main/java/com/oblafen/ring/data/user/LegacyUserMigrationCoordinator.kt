/*
 * Settles the local identity at startup: an existing stored snapshot wins. Otherwise legacy data,
 * or a new guest with a default app state stamped now, is offered to initializeIfAbsent, and that
 * call's return value becomes the result.
 */
package com.oblafen.ring.data.user

import com.oblafen.ring.domain.user.UserAccount

class LegacyUserMigrationCoordinator(
    private val legacyDataSource: LegacyUserDataSource,
    private val roomStore: LocalIdentityBootstrapStore,
    private val guestFactory: () -> UserAccount = { UserAccount.createGuest() },
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val onCleanupFailure: () -> Unit = {},
) {
    suspend fun bootstrap(): Result<LocalIdentitySnapshot> = runCatching {
        val roomSnapshot = roomStore.read()
        val snapshot = if (roomSnapshot != null) {
            roomSnapshot
        } else {
            val legacy = legacyDataSource.read()
            val now = nowProvider()
            roomStore.initializeIfAbsent(
                LocalIdentitySnapshot(
                    user = legacy?.user ?: guestFactory(),
                    appState = legacy?.appState ?: AppState(updatedAt = now),
                ),
            )
        }

        // Clearing runs on every path that reaches here. A false return only calls
        // onCleanupFailure and does not fail the result.
        if (!legacyDataSource.clearMigratedKeys()) {
            onCleanupFailure()
        }
        snapshot
    }
}
