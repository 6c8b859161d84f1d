/*
 * Signs in with email and password. It first makes sure a local guest account exists, then sends
 * the credentials with the install's client user id and device metadata. On code "0" it hands the
 * response data and the guest account to persistRegisteredSession. Failures pass the remaining
 * attempts and lock time to mapError, cancellation is rethrown and other exceptions become
 * ServiceUnavailable.
 */
package com.oblafen.ring.data.cloud

import com.oblafen.ring.data.remote.dto.EmailLoginReq
import com.oblafen.ring.domain.auth.AuthError
import com.oblafen.ring.domain.auth.EmailAuthResult

import java.util.concurrent.CancellationException

internal suspend fun EmailAuthRepository.emailLoginAttempt(
    email: String,
    password: String,
): EmailAuthResult<Unit> {
    return try {
        val account = userRepository.ensureGuestAccount()
        val metadata = metadataProvider()
        val response = authApi.loginEmail(
            EmailLoginReq(
                email = normalizeEmail(email),
                password = password,
                clientUserId = installIdentityStore.getClientUserId(),
                appVersion = metadata.appVersion,
                deviceModel = metadata.deviceModel,
                osVersion = metadata.osVersion,
                locale = metadata.locale,
                timezone = metadata.timezone,
            )
        )
        if (response.code != "0") {
            return EmailAuthResult.Failure(
                mapError(response.code, response.remainingAttempts, response.lockedUntil)
            )
        }
        val data = response.data
        // Passes the guest's serverUserId as the expected id and allows switching away from the
        // guest, with the email as the user typed it.
        persistRegisteredSession(
            data = data,
            localUser = account,
            expectedServerUserId = account.serverUserId,
            authenticatedEmail = email,
            allowGuestSwitch = true,
        )
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        EmailAuthResult.Failure(AuthError.ServiceUnavailable)
    }
}
