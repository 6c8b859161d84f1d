/*
 * Runs account-deletion cleanup on the app's IO dispatcher. It clears the stored session and
 * client user id, halts BLE reconnect, scanning and connection, and stops and joins background
 * jobs. Only then does it clear local data, reset app state and restart auto-sync.
 */
package com.oblafen.ring

import com.oblafen.ring.data.ble.yucheng.YcRingBleClient
import com.oblafen.ring.data.remote.NetworkDependencies
import com.oblafen.ring.data.session.AccountDeletionRecovery
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext

internal class AccountDeletionCleanupStep(
    private val app: RingApp,
    private val networkDeps: NetworkDependencies,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        withContext(app.dispatcherProvider.io) {
            val recovery = AccountDeletionRecovery(app)

            // Pending is marked first, and complete() follows only the local wipe, so any step
            // that throws leaves recovery pending.
            recovery.markPending()
            // check throws IllegalStateException when clearing the session returns false, which
            // skips every later step.
            check(networkDeps.secureSessionStore.clearSessionForLogout())
            networkDeps.installIdentityStore.resetClientUserId()
            app.userRepository.forgetDeletedAccount()

            app.bleConnectionSupervisorOrNull()?.onUserDisconnect()
            (app._bleClient as? YcRingBleClient)?.stopAutoReconnect()
            app._bleClient?.scanner?.stop()
            app._bleClient?.connectionController?.disconnect()
            app._bleClient?.measurementController?.reset()
            app._bleClient?.ecgController?.reset()

            // These are stopped or awaited before clearLocalData, so none is still running while
            // local data is cleared.
            app.deviceStatusManager?.stopAndJoin()
            app.autoSyncScheduler?.stopAndJoin()
            app.realtimeActivityRefreshJob?.cancelAndJoin()
            app.dailyHealthAnalysisJob?.cancelAndJoin()
            app.foregroundCloudUploadJob?.cancelAndJoin()
            app.cloudAutoUploadScheduler?.awaitIdle()

            recovery.clearLocalData()
            app.appStateRepository.resetForNewAccount()
            recovery.complete()

            app.autoSyncScheduler?.start()
        }
    }
}
