/*
 * Maps each domain authentication error to the string resource id the UI shows for it, so screens
 * can turn an AuthError into text without handling its variants themselves. The mapping is a
 * stateless when over the error. Several errors share one message, and errors matched with "is"
 * lose whatever details they carry.
 */
package com.oblafen.ring.ui.auth

import androidx.annotation.StringRes

import com.oblafen.ring.R
import com.oblafen.ring.domain.auth.AuthError

@StringRes
fun authErrorMessageRes(error: AuthError): Int = when (error) {
    AuthError.InvalidEmail -> R.string.auth_error_invalid_email
    AuthError.MissingPassword -> R.string.auth_error_missing_password
    AuthError.MissingCode -> R.string.auth_error_missing_code
    AuthError.InvalidCode -> R.string.auth_error_invalid_code
    AuthError.InvalidPassword -> R.string.auth_error_invalid_password
    AuthError.PasswordMismatch -> R.string.auth_error_password_mismatch
    AuthError.AgreementRequired -> R.string.auth_error_agreement_required
    AuthError.VerificationCodeInvalid -> R.string.auth_error_code_invalid
    AuthError.VerificationCodeExpired -> R.string.auth_error_code_expired
    AuthError.VerificationCodeConsumed -> R.string.auth_error_code_consumed
    is AuthError.InvalidCredentials -> R.string.auth_error_invalid_credentials
    // The next four branches fold two pairs into shared texts: a login lock shows the rate-limit
    // message, and an unsupported account status shows the identity-conflict message.
    AuthError.EmailAlreadyBound -> R.string.auth_error_email_already_bound
    is AuthError.LoginLocked,
    AuthError.RateLimited -> R.string.auth_error_rate_limited
    is AuthError.UnsupportedAccountStatus,
    AuthError.IdentityConflict -> R.string.auth_error_identity_conflict
    AuthError.FeatureUnavailable -> R.string.auth_error_feature_unavailable
    AuthError.ServiceUnavailable -> R.string.auth_error_service_unavailable
}
