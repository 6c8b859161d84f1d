/*
 * After consent, recovers any pending account deletion, migrates legacy user preferences into
 * Room, then initializes the app on the main dispatcher and completes localIdentityReady. Any
 * error other than cancellation completes that signal exceptionally instead.
 */
package com.oblafen.ring

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.session.AccountDeletionRecovery
import com.oblafen.ring.data.user.LegacyUserMigrationCoordinator
import com.oblafen.ring.data.user.LegacyUserPreferencesDataSource
import com.oblafen.ring.data.user.RoomLocalIdentityBootstrapStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

internal suspend fun RingApp.startRuntimeAfterConsent(
    database: AppDatabase,
    appStartTime: Long
) {
    try {
        AccountDeletionRecovery(this).recoverIfNeeded()
        val migrationCoordinator = LegacyUserMigrationCoordinator(
            legacyDataSource = LegacyUserPreferencesDataSource(this),
            roomStore = RoomLocalIdentityBootstrapStore(database),
            onCleanupFailure = {
                AppLogger.w("RingApp", "legacy user preferences cleanup pending; retry on next launch")
            }
        )
        // getOrThrow turns a failed bootstrap result into an exception, which the catch below
        // handles.
        val snapshot = migrationCoordinator.bootstrap().getOrThrow()
        withContext(dispatcherProvider.main) {
            initializeAfterLocalIdentity(database, snapshot, appStartTime)
            // Completed only after initialization returns, so anything waiting on it sees a fully
            // initialized identity.
            localIdentityReady.complete(Unit)
        }
    } catch (cancelled: CancellationException) {
        // Cancellation is passed on and leaves localIdentityReady uncompleted.
        throw cancelled
    } catch (error: Exception) {
        AppLogger.e("RingApp", "local identity initialization failed", error)
        // Waiters on localIdentityReady receive this error.
        localIdentityReady.completeExceptionally(error)
    }
}
