/*
 * Binds an email account to the current guest by handing the guest's account and session to
 * bindWithGuest and returning its result. Cancellation is rethrown and any other exception becomes
 * ServiceUnavailable.
 */
package com.oblafen.ring.data.cloud

import com.oblafen.ring.domain.auth.AuthError
import com.oblafen.ring.domain.auth.EmailAuthResult

import java.util.concurrent.CancellationException

internal suspend fun EmailAuthRepository.emailBindAttempt(
    email: String,
    code: String,
    password: String,
): EmailAuthResult<Unit> {
    return try {
        // With no bindable guest the attempt fails with IdentityConflict and bindWithGuest is
        // never called.
        val (account, identityRecord) = currentBindableGuest()
            ?: return EmailAuthResult.Failure(AuthError.IdentityConflict)
        bindWithGuest(
            email = email,
            code = code,
            password = password,
            user = account,
            guestSession = identityRecord,
        )
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        EmailAuthResult.Failure(AuthError.ServiceUnavailable)
    }
}
