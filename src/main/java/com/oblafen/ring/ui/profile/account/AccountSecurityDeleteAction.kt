package com.oblafen.ring.ui.profile.account

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.cloud.AccountDeletionResult
import kotlinx.coroutines.launch

/**
 * Starts account deletion and reports rejected workflow states.
 *
 * @property app Process-wide application graph.
 * @property confirmDeletion Mutable deletion-confirmation visibility.
 * @property context Context used to display status toasts.
 */
internal class AccountSecurityDeleteAction(
    private val app: RingApp,
    private val confirmDeletion: MutableState<Boolean>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // Hidden before the request starts, so the dialog closes whatever the outcome turns out to
        // be.
        confirmDeletion.value = false
        app.appScope.launch {
            // BUSY shows the active-workout message. Any result other than BUSY or REQUEST_FAILED
            // maps to null and shows no toast.
            val messageRes = when (app.deleteCurrentAccount()) {
                AccountDeletionResult.BUSY -> R.string.profile_logout_active_workout
                AccountDeletionResult.REQUEST_FAILED -> R.string.account_delete_failed
                else -> null
            }
            if (messageRes != null) {
                Toast.makeText(context, messageRes, Toast.LENGTH_LONG).show()
            }
        }
    }
}
