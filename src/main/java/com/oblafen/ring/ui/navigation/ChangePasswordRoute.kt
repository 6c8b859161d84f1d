/*
 * Shows the password settings route, whose back action pops the tab back stack to the previous
 * entry.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.profile.account.PasswordSettingsRoute

@Composable
fun ChangePasswordRoute(tabNavController: NavHostController) {
    PasswordSettingsRoute(onBack = ChangePasswordBack(tabNavController))
}
