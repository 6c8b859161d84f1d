/*
 * Same as ShowAuthenticationAction: each invoke sets the held MutableState<Boolean> to true, never
 * back to false.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.MutableState

internal class ShowAuthenticationAction2(
    private val showAuthentication: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAuthentication.value = true
    }
}
