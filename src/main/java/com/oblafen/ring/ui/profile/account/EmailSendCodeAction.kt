package com.oblafen.ring.ui.profile.account

/**
 * Requests a verification code for the current locale.
 *
 * @property onSendCode Account-security session callback.
 * @property locale Current language tag sent with the verification request.
 */
internal class EmailSendCodeAction(
    private val onSendCode: (String) -> Unit,
    private val locale: String
) : () -> Unit {
    override fun invoke() {
        // Sends the locale captured at construction; a language change needs a new instance.
        onSendCode(locale)
    }
}
