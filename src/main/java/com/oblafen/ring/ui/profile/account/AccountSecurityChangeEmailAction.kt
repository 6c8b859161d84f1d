package com.oblafen.ring.ui.profile.account

import androidx.compose.runtime.MutableState

/**
 * Dismisses the bind-first dialog before opening email replacement.
 *
 * @property onChangeEmail Opens the email-settings screen.
 * @property bindFirst Mutable bind-first visibility.
 */
internal class AccountSecurityChangeEmailAction(
    private val onChangeEmail: () -> Unit,
    private val bindFirst: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Cleared before navigating, so the bind-first dialog is not still open when this screen
        // shows again.
        bindFirst.value = false
        onChangeEmail()
    }
}
