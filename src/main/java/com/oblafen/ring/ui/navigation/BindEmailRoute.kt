/*
 * Opens the shared email settings route in bind mode, with back popping the tab back stack.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.profile.account.EmailSettingsMode
import com.oblafen.ring.ui.profile.account.EmailSettingsRoute

@Composable
fun BindEmailRoute(tabNavController: NavHostController) {
    // Only the mode differs from ChangeEmailRoute.
    EmailSettingsRoute(mode = EmailSettingsMode.BIND, onBack = BindEmailBack(tabNavController))
}
