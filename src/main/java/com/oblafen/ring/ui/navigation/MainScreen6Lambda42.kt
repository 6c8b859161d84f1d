package com.oblafen.ring.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.profile.userinfo.UserInfoScreen

@Composable
fun AnimatedContentScope.MainScreen6Lambda42(
    tabNavController: NavHostController,
    it: NavBackStackEntry,
) {
    // Shown without the tab scaffold; only the tab controller is passed through.
    UserInfoScreen(tabNavController)
}
