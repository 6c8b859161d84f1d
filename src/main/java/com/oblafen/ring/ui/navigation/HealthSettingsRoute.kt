/*
 * Navigation entry that renders the health settings screen, handing it the tab navigation
 * controller unchanged.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.settings.HealthSettingsScreen

@Composable
fun HealthSettingsRoute(tabNavController: NavHostController) {
    HealthSettingsScreen(tabNavController)
}
