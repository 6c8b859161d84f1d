/*
 * Routes login, registration, password-reset and guest-session requests from the login UI to
 * repositories obtained through provider functions, and turns a missing repository into an
 * AuthError.ServiceUnavailable failure. The email flows pass the repository's result through
 * unchanged. Guest entry maps the cloud repository's Result onto EmailAuthResult. After a
 * successful login, the injected initializer runs with the email, and any failure it raises is
 * only logged.
 */
package com.oblafen.ring.ui.login

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.cloud.CloudAuthRepository
import com.oblafen.ring.data.cloud.EmailAuthRepository
import com.oblafen.ring.domain.auth.AuthError
import com.oblafen.ring.domain.auth.EmailAuthResult
import com.oblafen.ring.domain.user.UserRepository

import java.util.concurrent.CancellationException

/**
 * Auth UI service backed by the email auth repository for user identity and the cloud auth repository for guest sessions.
 */
class LiveAuthUiService(
    private val emailRepositoryProvider: () -> EmailAuthRepository?,
    private val cloudAuthRepositoryProvider: () -> CloudAuthRepository?,
    private val userRepository: UserRepository,
    private val reviewAccountInitializer: suspend (String) -> Unit = {}
) : AuthUiService {
    override suspend fun login(
        email: String,
        password: String
    ): EmailAuthResult<Unit> {
        // The provider is called on every request and nothing is cached, so a repository that is
        // null now may be present on a later attempt.
        val repository = emailRepositoryProvider() ?: return EmailAuthResult.Failure(
            AuthError.ServiceUnavailable
        )
        val result = repository.login(email, password)

        // The initializer runs only after a successful login. Any non-cancellation exception it
        // throws is logged, and the successful login result is still returned.
        if (result is EmailAuthResult.Success) {
            try {
                reviewAccountInitializer(email)
            } catch (e: CancellationException) {
                // CancellationException is a subclass of Exception, so it is caught and rethrown
                // first. Otherwise the generic handler below would log it and coroutine
                // cancellation would stop propagating.
                throw e
            } catch (e: Exception) {
                AppLogger.e(TAG, "review account initialization failed", e)
            }
        }

        return result
    }

    override suspend fun sendVerificationCode(
        email: String,
        locale: String
    ): EmailAuthResult<Int> {
        val repository = emailRepositoryProvider()
            ?: return EmailAuthResult.Failure(AuthError.ServiceUnavailable)
        return repository.sendRegistrationCode(email, locale)
    }

    override suspend fun register(
        email: String,
        code: String,
        password: String
    ): EmailAuthResult<Unit> {
        val repository = emailRepositoryProvider()
            ?: return EmailAuthResult.Failure(AuthError.ServiceUnavailable)
        return repository.register(email, code, password)
    }

    // Uses the same null handling as the other email methods, written as a safe-call chain.
    override suspend fun sendPasswordResetCode(
        email: String,
        locale: String
    ): EmailAuthResult<Int> = emailRepositoryProvider()
        ?.sendPasswordResetCode(email, locale)
        ?: EmailAuthResult.Failure(AuthError.ServiceUnavailable)

    override suspend fun resetPassword(
        email: String,
        code: String,
        newPassword: String
    ): EmailAuthResult<Unit> = emailRepositoryProvider()
        ?.resetPassword(email, code, newPassword)
        ?: EmailAuthResult.Failure(AuthError.ServiceUnavailable)

    override suspend fun continueAsGuest(): EmailAuthResult<Unit> {
        return try {
            val repo = cloudAuthRepositoryProvider() ?: return EmailAuthResult.Failure(AuthError.ServiceUnavailable)
            // Success carries no data, and every failure becomes ServiceUnavailable whatever its
            // cause.
            repo.continueAsGuest().fold(
                onSuccess = { EmailAuthResult.Success(Unit) },
                onFailure = { EmailAuthResult.Failure(AuthError.ServiceUnavailable) }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Exceptions thrown by the provider or by continueAsGuest end in the same
            // ServiceUnavailable failure as a failed Result.
            EmailAuthResult.Failure(AuthError.ServiceUnavailable)
        }
    }

    private companion object {
        const val TAG = "LiveAuthUiService"
    }
}
