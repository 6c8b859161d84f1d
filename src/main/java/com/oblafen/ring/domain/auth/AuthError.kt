/*
 * Closed set of auth failures that callers can match exhaustively; most are singletons, while
 * three carry details for the caller.
 */
package com.oblafen.ring.domain.auth

sealed interface AuthError {
    data object InvalidEmail : AuthError
    data object MissingCode : AuthError
    data object InvalidCode : AuthError
    data object MissingPassword : AuthError
    data object InvalidPassword : AuthError
    data object PasswordMismatch : AuthError
    data object AgreementRequired : AuthError
    data object VerificationCodeExpired : AuthError
    data object VerificationCodeConsumed : AuthError
    data object VerificationCodeInvalid : AuthError
    data object EmailAlreadyBound : AuthError
    /**
     * A null count means the failure came without a remaining-attempt figure.
     */
    data class InvalidCredentials(val remainingAttempts: Int?) : AuthError
    /**
     * Nullable, so a lock can be reported without an end time.
     */
    data class LoginLocked(val lockedUntilMillis: Long?) : AuthError
    data object RateLimited : AuthError
    data object FeatureUnavailable : AuthError
    data object IdentityConflict : AuthError
    /**
     * The account or its session is in a state the flow cannot act on, e.g. "NO_SESSION".
     */
    data class UnsupportedAccountStatus(val status: String) : AuthError
    data object ServiceUnavailable : AuthError
}
