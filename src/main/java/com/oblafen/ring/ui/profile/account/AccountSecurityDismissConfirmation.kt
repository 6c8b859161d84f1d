package com.oblafen.ring.ui.profile.account

import androidx.compose.runtime.MutableState

/**
 * Dismisses the account-deletion confirmation.
 *
 * @property confirmDeletion Mutable deletion-confirmation visibility.
 */
internal class AccountSecurityDismissConfirmation(
    private val confirmDeletion: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only hides the dialog; no deletion request is started, unlike the delete action.
        confirmDeletion.value = false
    }
}
