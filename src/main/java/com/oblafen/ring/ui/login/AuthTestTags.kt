/*
 * Fixed string identifiers for the auth controls, each prefixed auth_ and declared const so they
 * are compile-time constants shared by every place that looks them up.
 */
package com.oblafen.ring.ui.login

/**
 * Changing a value breaks any lookup that still uses the old string. The registration email and
 * password fields have their own tags, separate from the login fields.
 */
object AuthTestTags {
    const val LanguageButton = "auth_language_button"
    const val ErrorBanner = "auth_error_banner"
    const val EmailField = "auth_email_field"
    const val PasswordField = "auth_password_field"
    const val PasswordToggle = "auth_password_toggle"
    const val LoginButton = "auth_login_button"
    const val GuestButton = "auth_guest_button"
    const val RegisterButton = "auth_register_button"
    const val RegistrationBack = "auth_registration_back"
    const val RegistrationEmailField = "auth_registration_email_field"
    const val VerificationCodeField = "auth_verification_code_field"
    const val RegistrationPasswordField = "auth_registration_password_field"
    const val ConfirmationPasswordField = "auth_confirmation_password_field"
    const val AgreementToggle = "auth_agreement_toggle"
    const val SendCodeButton = "auth_send_code_button"
    const val RegistrationButton = "auth_registration_button"
}
