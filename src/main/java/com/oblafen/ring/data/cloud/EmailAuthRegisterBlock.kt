/*
 * Registers an email account for the device's current guest and reports every outcome as an
 * EmailAuthResult instead of throwing. One invoke call tries three paths in order: bind to a guest
 * that is already bindable, open a guest session for a guest the server already knows and then
 * bind, or call the register API directly and persist the returned session. All work goes through
 * the shared repository, which supplies the API, metadata, error mapping and session storage.
 */
package com.oblafen.ring.data.cloud

import com.oblafen.ring.data.remote.dto.EmailRegisterReq
import com.oblafen.ring.data.session.clientUserId
import com.oblafen.ring.domain.auth.AuthError
import com.oblafen.ring.domain.auth.EmailAuthResult
import com.oblafen.ring.domain.user.AccountType
import java.util.concurrent.CancellationException

internal class EmailAuthRegisterBlock(
    private val repository: EmailAuthRepository,
    private val email: String,
    private val code: String,
    private val password: String,
) {
    // Registers by binding the current guest when possible, otherwise registers a fresh email account.
    suspend operator fun invoke(): EmailAuthResult<Unit> {
        return try {
            val account = repository.userRepository.ensureGuestAccount()
            // Only a guest account can be upgraded by registration, so any other account type ends
            // as IdentityConflict.
            if (account.accountType != AccountType.GUEST) {
                return EmailAuthResult.Failure(AuthError.IdentityConflict)
            }
            repository.currentBindableGuest()?.let { guest ->
                return repository.bindWithGuest(email, code, password, guest.first, guest.second)
            }
            // A guest with a server id but no bindable session first needs a guest session; if a
            // bindable guest still does not appear after that, the result is IdentityConflict.
            if (!account.serverUserId.isNullOrBlank()) {
                repository.guestSessionProvider(account).getOrElse {
                    return EmailAuthResult.Failure(AuthError.ServiceUnavailable)
                }
                val guest = repository.currentBindableGuest()
                    ?: return EmailAuthResult.Failure(AuthError.IdentityConflict)
                return repository.bindWithGuest(email, code, password, guest.first, guest.second)
            }
            // Device and app metadata go with the request, and the email is normalized for the API
            // call, but the raw email is what gets persisted afterwards.
            val metadata = repository.metadataProvider()
            val response = repository.authApi.registerEmail(
                EmailRegisterReq(
                    repository.normalizeEmail(email),
                    code,
                    password,
                    repository.installIdentityStore.clientUserId,
                    metadata.appVersion,
                    metadata.deviceModel,
                    metadata.osVersion,
                    metadata.locale,
                    metadata.timezone,
                    null,
                    with(repository) { account.toEmailProfile() },
                ),
            )
            // The API signals success only with code "0"; mapError translates any other code into
            // an AuthError.
            if (response.code != "0") {
                EmailAuthResult.Failure(repository.mapError(response.code))
            } else {
                repository.persistRegisteredSession(response.data, account, null, email)
            }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still stops, while every other
            // exception becomes ServiceUnavailable.
            throw cancellation
        } catch (_: Exception) {
            EmailAuthResult.Failure(AuthError.ServiceUnavailable)
        }
    }
}
