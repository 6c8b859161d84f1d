/*
 * Callback that sets a shared Compose MutableState flag to true, which makes composables reading
 * that flag recompose.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.MutableState

// Onboarding Flow Actions
internal class ShowAuthenticationAction(
    private val showAuthentication: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAuthentication.value = true
    }
}
