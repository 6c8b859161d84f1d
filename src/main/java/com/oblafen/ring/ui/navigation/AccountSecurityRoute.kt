/*
 * Shows the account security screen and wires its email and password actions to the tab
 * NavHostController, picking the email destination from the current user's account type.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.oblafen.ring.RingApp
import com.oblafen.ring.domain.user.AccountType
import com.oblafen.ring.ui.profile.account.AccountSecurityScreen

@Composable
fun AccountSecurityRoute(tabNavController: NavHostController) {
    // Casts the application context to RingApp to reach its userRepository, so the app must run
    // with RingApp as its Application class.
    val context = LocalContext.current.applicationContext as RingApp
    // Recomposes on each currentUser emission; collection pauses while the lifecycle is below
    // STARTED.
    val currentUser by context.userRepository.currentUser.collectAsStateWithLifecycle()
    // A null user is treated as not a guest, so it gets the change-email flow.
    val isGuestMode = currentUser?.accountType == AccountType.GUEST
    AccountSecurityScreen(
        onBack = { tabNavController.popBackStack() },
        onChangeEmail = {
            val route =
                if (isGuestMode) {
                    // Guests have no email to change, so they bind one instead.
                    Routes.BindEmail.route
                } else {
                    Routes.ChangeEmail.route
                }
            tabNavController.navigate(route) { launchSingleTop = true }
        },
        onChangePassword = {
            tabNavController.navigate(Routes.ChangePassword.route) { launchSingleTop = true }
        },
        isGuestMode = isGuestMode,
    )
}
