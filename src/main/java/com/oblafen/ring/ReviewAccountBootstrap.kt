/*
 * Watches the current user and the email session together and, for each signed-in user, runs
 * prepareReviewAccount with a mock-data flag. The flag is true only when the session belongs to
 * that user and asks for mock data. Failures are logged, and cancellation is passed on.
 */
package com.oblafen.ring

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.cloud.EmailAuthRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun RingApp.observeReviewAccountBootstrap(
    emailRepository: EmailAuthRepository
) {
    // Pairs the latest user with the latest session, so a change in either one emits a new pair.
    combine(
        this.userRepository.currentUser,
        emailRepository.sessionState
    ) { user, sessionState ->
        user to sessionState
    }
        // Only react when the user, the session owner or the mock-data flag changes.
        .distinctUntilChanged { previous, current ->
            previous.first?.userId == current.first?.userId &&
                previous.second?.localUserId == current.second?.localUserId &&
                previous.second?.generateMockData == current.second?.generateMockData
        }
        .collectLatest { (user, sessionState) ->
            val safeUser = user ?: return@collectLatest
            // collectLatest cancels this block when a newer pair arrives, so only the most recent
            // preparation runs to the end.
            runCatching {
                this@observeReviewAccountBootstrap.prepareReviewAccount(
                    safeUser,
                    sessionState != null &&
                        sessionState.localUserId == safeUser.userId &&
                        sessionState.generateMockData
                )
            }.onFailure { error ->
                if (error is CancellationException) {
                    // Rethrowing lets cancellation from collectLatest or the caller take effect,
                    // instead of logging it as a failure.
                    throw error
                }
                AppLogger.e("RingApp", "review account bootstrap failed", error)
            }
        }
}
