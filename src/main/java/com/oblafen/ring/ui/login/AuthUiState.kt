/*
 * Holds everything the login and registration screens show as one immutable value, and derives a
 * busy flag, whether each form may be submitted, and how strong the registration password is.
 * Since every field is a val, an update is a new copy, and the derived properties are recomputed
 * on each read.
 */
package com.oblafen.ring.ui.login

import com.oblafen.ring.domain.auth.AuthError

data class AuthUiState(
    val screen: AuthScreen = AuthScreen.LOGIN,
    val email: String = "",
    val password: String = "",
    val registrationEmail: String = "",
    val verificationCode: String = "",
    val registrationPassword: String = "",
    val confirmationPassword: String = "",
    val isRegistrationPasswordVisible: Boolean = false,
    val isConfirmationPasswordVisible: Boolean = false,
    val hasAcceptedAgreement: Boolean = false,
    val hasAcceptedLoginAgreement: Boolean = false,
    val isPasswordVisible: Boolean = false,
    val isLoginSubmitting: Boolean = false,
    val isGuestSubmitting: Boolean = false,
    val isSendingCode: Boolean = false,
    val isRegistrationSubmitting: Boolean = false,
    val codeCooldownSeconds: Int = 0,
    val codeSent: Boolean = false,
    val pendingMode: AuthMode? = null,
    val error: AuthError? = null,
) {
    /**
     * True while any of the four requests is running, and both submit checks need it false, so one
     * request blocks starting another.
     */
    val isBusy: Boolean
        get() = isLoginSubmitting || isGuestSubmitting || isSendingCode || isRegistrationSubmitting

    /**
     * A blank email fails, but the password only has to be non-empty, so a password of spaces
     * still passes.
     */
    val canSubmitLogin: Boolean
        get() = email.isNotBlank() && password.isNotEmpty() && !isBusy

    /**
     * The two passwords are not compared here.
     */
    val canSubmitRegistration: Boolean
        get() = registrationEmail.isNotBlank() &&
            verificationCode.isNotEmpty() &&
            registrationPassword.isNotEmpty() &&
            confirmationPassword.isNotEmpty() &&
            !isBusy

    // One point each for length >= 8, letters mixed with digits, and length >= 12 with a symbol.
    val passwordStrength: PasswordStrength
        get() = when {
            registrationPassword.isEmpty() -> PasswordStrength.EMPTY
            else -> {
                // For example, "abcdefgh" scores 1 (WEAK), "abc12345" scores 2 (MEDIUM), and "abc"
                // scores 0.
                var score = 0
                if (registrationPassword.length >= 8) score++
                if (registrationPassword.any(Char::isLetter) && registrationPassword.any(Char::isDigit)) score++
                if (registrationPassword.length >= 12 && registrationPassword.any { !it.isLetterOrDigit() }) score++
                when (score.coerceAtMost(3)) {
                    // A non-empty password that earns no point maps to EMPTY, the same as no
                    // input.
                    0 -> PasswordStrength.EMPTY
                    1 -> PasswordStrength.WEAK
                    2 -> PasswordStrength.MEDIUM
                    else -> PasswordStrength.STRONG
                }
            }
        }
}
