/*
 * Sets the given Boolean state to false on each call, hiding the logout confirmation.
 */
package com.oblafen.ring.ui.profile

import androidx.compose.runtime.MutableState

internal class HideLogoutConfirmation(
    private val state: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        state.value = false
    }
}
