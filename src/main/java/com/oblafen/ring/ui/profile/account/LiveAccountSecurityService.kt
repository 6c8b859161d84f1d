/*
 * Implements AccountSecurityService by forwarding each call to an EmailAuthRepository obtained
 * from the provider. A null provider result becomes a ServiceUnavailable failure. For bind,
 * change-email and change-password, a null repository result maps to that same failure, so callers
 * get an EmailAuthResult instead of null.
 */
package com.oblafen.ring.ui.profile.account

import com.oblafen.ring.data.cloud.EmailAuthRepository
import com.oblafen.ring.domain.auth.AuthError
import com.oblafen.ring.domain.auth.EmailAuthResult

/**
 * The provider is invoked on every request, so a repository that becomes available later is used
 * without rebuilding this service.
 */
class LiveAccountSecurityService(
  private val repositoryProvider: () -> EmailAuthRepository?,
) : AccountSecurityService {

  override suspend fun sendCode(
    email: String,
    locale: String,
    mode: EmailSettingsMode,
  ): EmailAuthResult<Int> {
    val repository = repositoryProvider() ?: return EmailAuthResult.Failure(AuthError.ServiceUnavailable)
    // BIND asks for a registration code and CHANGE for a change-email code; the Int result is
    // returned unchanged.
    return when (mode) {
      EmailSettingsMode.BIND -> repository.sendRegistrationCode(email, locale)
      EmailSettingsMode.CHANGE -> repository.sendChangeEmailCode(email, locale)
    }
  }

  override suspend fun bindEmail(
    email: String,
    code: String,
    password: String,
  ): EmailAuthResult<Unit> {
    val repository = repositoryProvider() ?: return EmailAuthResult.Failure(AuthError.ServiceUnavailable)
    // Binding an email reuses registration, sending the code with the chosen password.
    return repository.register(email, code, password) ?: EmailAuthResult.Failure(AuthError.ServiceUnavailable)
  }

  override suspend fun changeEmail(
    email: String,
    code: String,
    currentPassword: String,
  ): EmailAuthResult<Unit> {
    val repository = repositoryProvider() ?: return EmailAuthResult.Failure(AuthError.ServiceUnavailable)
    return repository.changeEmail(email, code, currentPassword)
      ?: EmailAuthResult.Failure(AuthError.ServiceUnavailable)
  }

  override suspend fun changePassword(
    currentPassword: String,
    newPassword: String,
  ): EmailAuthResult<Unit> {
    val repository = repositoryProvider() ?: return EmailAuthResult.Failure(AuthError.ServiceUnavailable)
    return repository.changePassword(currentPassword, newPassword)
      ?: EmailAuthResult.Failure(AuthError.ServiceUnavailable)
  }
}
