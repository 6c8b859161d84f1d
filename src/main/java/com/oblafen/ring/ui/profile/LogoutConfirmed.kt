/*
 * Hides the logout confirmation, then sends a Logout event to the profile view model.
 */
package com.oblafen.ring.ui.profile

import androidx.compose.runtime.MutableState

internal class LogoutConfirmed(
    private val viewModel: ProfileViewModel,
    private val showLogoutConfirmation: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showLogoutConfirmation.value = false
        viewModel.onEvent(ProfileEvent.Logout)
    }
}
