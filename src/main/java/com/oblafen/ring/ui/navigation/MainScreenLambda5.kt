package com.oblafen.ring.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.profile.ProfileViewModel

@Composable
fun MainScreenLambda5(
    tabNavController: NavHostController, profileViewModel: ProfileViewModel,
    scope: AnimatedContentScope, entry: NavBackStackEntry,
) {
    // Profile tab in the shared scaffold; tabRoute names it, and the scaffold hands a Dp to the
    // content lambda.
    MainTabScaffold(
        tabRoute = Routes.Profile.route,
        tabNavController = tabNavController,
        content = { dp -> MainScreenLambda5Content(tabNavController, profileViewModel, dp) },
    )
}
