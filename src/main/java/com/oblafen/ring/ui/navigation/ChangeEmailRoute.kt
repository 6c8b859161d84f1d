/*
 * Opens the shared email settings route in change mode; back pops the tab back stack.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.profile.account.EmailSettingsMode
import com.oblafen.ring.ui.profile.account.EmailSettingsRoute

@Composable
fun ChangeEmailRoute(tabNavController: NavHostController) {
    // Reached from account security when the user is not a guest.
    EmailSettingsRoute(mode = EmailSettingsMode.CHANGE, onBack = ChangeEmailBack(tabNavController))
}
