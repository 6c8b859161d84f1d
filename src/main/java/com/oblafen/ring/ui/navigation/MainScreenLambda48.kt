package com.oblafen.ring.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.profile.privacy.PrivacyPolicyScreen

@Composable
fun MainScreenLambda48(
    tabNavController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Privacy policy screen receives the tab controller itself rather than a back callback.
    PrivacyPolicyScreen(tabNavController)
}
