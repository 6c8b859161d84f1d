package com.oblafen.ring.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.settings.HealthSettingsScreen

@Composable
fun AnimatedContentScope.MainScreen6Lambda39(
    tabNavController: NavHostController,
    it: NavBackStackEntry,
) {
    // Unlike the Health tab, this screen is shown without MainTabScaffold.
    HealthSettingsScreen(tabNavController)
}
