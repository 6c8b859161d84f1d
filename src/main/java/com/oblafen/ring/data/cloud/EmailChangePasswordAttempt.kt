/*
 * Asks the server to replace the current password with a new one: code "0" becomes Success and any
 * other code goes through mapError.
 */
package com.oblafen.ring.data.cloud

import com.oblafen.ring.data.remote.dto.PasswordChangeReq
import com.oblafen.ring.domain.auth.AuthError
import com.oblafen.ring.domain.auth.EmailAuthResult

import java.util.concurrent.CancellationException

internal suspend fun EmailAuthRepository.emailChangePasswordAttempt(
    currentPassword: String,
    newPassword: String,
): EmailAuthResult<Unit> {
    return try {
        val response = authApi.changePassword(
            PasswordChangeReq(
                currentPassword = currentPassword,
                newPassword = newPassword,
            )
        )
        if (response.code == "0") {
            EmailAuthResult.Success(Unit)
        } else {
            EmailAuthResult.Failure(mapError(response.code))
        }
    } catch (cancellation: CancellationException) {
        // CancellationException is caught before Exception and rethrown, so coroutine cancellation
        // propagates instead of turning into ServiceUnavailable.
        throw cancellation
    } catch (_: Exception) {
        EmailAuthResult.Failure(AuthError.ServiceUnavailable)
    }
}
