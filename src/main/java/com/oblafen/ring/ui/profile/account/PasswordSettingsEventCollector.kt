package com.oblafen.ring.ui.profile.account

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

/**
 * Converts successful password mutations into a confirmation toast and back navigation.
 *
 * @property context Context used to show the success toast.
 * @property successMessage Localized message displayed after completion.
 * @property onBack Returns to the account-security screen.
 */
internal class PasswordSettingsEventCollector(
    private val context: Context,
    private val successMessage: String,
    private val onBack: () -> Unit
) : FlowCollector<AccountSecurityEvent> {
    override suspend fun emit(value: AccountSecurityEvent) {
        // Only PasswordCompleted reacts; EmailCompleted and any other event are ignored here.
        if (value == AccountSecurityEvent.PasswordCompleted) {
            Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show()
            // The toast is shown before navigating back, so the confirmation still appears after
            // leaving.
            onBack()
        }
    }
}
