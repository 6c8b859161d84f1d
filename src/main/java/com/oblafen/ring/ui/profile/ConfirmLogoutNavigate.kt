/*
 * Hides the logout confirmation, then opens the bind-email route.
 */
package com.oblafen.ring.ui.profile

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.navigation.Routes

internal class ConfirmLogoutNavigate(
    private val navController: NavHostController?,
    private val showLogoutConfirmation: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showLogoutConfirmation.value = false
        // A null controller skips navigation, but the confirmation flag above is still cleared.
        navController?.navigate(Routes.BindEmail.route)
    }
}
