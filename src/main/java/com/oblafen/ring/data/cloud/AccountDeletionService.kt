/*
 * Runs account deletion as a remote request followed by local cleanup, lets one call run at a
 * time, and maps each outcome to an AccountDeletionResult.
 */
package com.oblafen.ring.data.cloud

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class AccountDeletionService(
    private val request: suspend () -> Unit,
    internal val cleanup: suspend () -> Unit,
) {
    private val mutex = Mutex()

    suspend fun delete(): AccountDeletionResult {
        // tryLock does not wait, so a second concurrent call gets BUSY at once.
        if (!mutex.tryLock()) {
            return AccountDeletionResult.BUSY
        }

        return try {
            try {
                request()
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                // This return still passes through the finally block, so the lock is released.
                return AccountDeletionResult.REQUEST_FAILED
            }

            // Once the request has succeeded, cleanup runs to the end even if the caller is
            // cancelled.
            withContext(NonCancellable) {
                try {
                    cleanup()
                    AccountDeletionResult.SUCCESS
                } catch (throwable: Exception) {
                    AccountDeletionResult.CLEANUP_FAILED
                }
            }
        } finally {
            mutex.unlock()
        }
    }
}
