/*
 * User actions on the login, registration and password-reset forms, gathered in one sealed type so
 * a when over it can be exhaustive. Text edits carry the new field value, while toggles, submits
 * and navigation are data objects with no payload.
 */
package com.oblafen.ring.ui.login

sealed interface AuthIntent {
    data class SelectLanguage(val languageTag: String) : AuthIntent
    data class ChangeEmail(val value: String) : AuthIntent
    data class ChangePassword(val value: String) : AuthIntent
    data object TogglePasswordVisibility : AuthIntent
    data object ToggleLoginAgreement : AuthIntent
    data object SubmitLogin : AuthIntent
    data object ContinueAsGuest : AuthIntent
    data object OpenRegistration : AuthIntent
    data object OpenForgotPassword : AuthIntent
    data class ChangeRegistrationEmail(val value: String) : AuthIntent
    data class ChangeVerificationCode(val value: String) : AuthIntent
    data class ChangeRegistrationPassword(val value: String) : AuthIntent
    data class ChangeConfirmationPassword(val value: String) : AuthIntent
    data object ToggleRegistrationPasswordVisibility : AuthIntent
    data object ToggleConfirmationPasswordVisibility : AuthIntent
    data object ToggleAgreement : AuthIntent
    /**
     * Carries a locale string of the kind that AuthUiService's code-sending calls take, rather
     * than a field value.
     */
    data class SendVerificationCode(val locale: String) : AuthIntent
    data object OpenUserAgreement : AuthIntent
    data object OpenPrivacyPolicy : AuthIntent
    data object SubmitRegistration : AuthIntent
    data object BackToLogin : AuthIntent
}
