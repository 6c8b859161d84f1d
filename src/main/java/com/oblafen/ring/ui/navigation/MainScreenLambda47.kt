package com.oblafen.ring.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.profile.debug.DebugScreen

@Composable
fun MainScreenLambda47(
    tabNavController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Debug screen receives the tab controller itself, so it can navigate directly.
    DebugScreen(tabNavController)
}
