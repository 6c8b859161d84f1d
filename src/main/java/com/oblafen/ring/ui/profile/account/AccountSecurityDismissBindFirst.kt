package com.oblafen.ring.ui.profile.account

import androidx.compose.runtime.MutableState

/**
 * Dismisses the bind-first dialog.
 *
 * @property bindFirst Mutable bind-first visibility.
 */
internal class AccountSecurityDismissBindFirst(
    private val bindFirst: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only hides the dialog; no navigation happens, unlike the change-email action.
        bindFirst.value = false
    }
}
