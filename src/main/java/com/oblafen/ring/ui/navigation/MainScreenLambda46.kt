package com.oblafen.ring.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.profile.account.PasswordSettingsRoute

@Composable
fun MainScreenLambda46(
    tabNavController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Password screen gets only a back callback that pops one tab-stack entry.
    PasswordSettingsRoute(onBack = MainScreenLambda46Back(tabNavController))
}
