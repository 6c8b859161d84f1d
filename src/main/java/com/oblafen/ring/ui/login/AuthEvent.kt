/*
 * Closed set of authentication outcomes and requests to open documents or change language; only
 * ChangeLanguage carries data, a language tag.
 */
package com.oblafen.ring.ui.login

internal sealed interface AuthEvent {
    data object Authenticated : AuthEvent

    data object GuestAuthenticated : AuthEvent

    data object RegistrationAuthenticated : AuthEvent

    data object PasswordResetCompleted : AuthEvent

    data object OpenUserAgreement : AuthEvent

    data object OpenPrivacyPolicy : AuthEvent

    data class ChangeLanguage(
        val languageTag: String
    ) : AuthEvent
}
