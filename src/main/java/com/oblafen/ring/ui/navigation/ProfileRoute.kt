package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.profile.ProfilePage
import com.oblafen.ring.ui.profile.ProfileScreen
import com.oblafen.ring.ui.profile.ProfileViewModel

@Composable
fun ProfileRoute(tabNavController: NavHostController, profileViewModel: ProfileViewModel) {
    // Profile tab in the shared scaffold; currentRoute names it, and the scaffold hands a Dp to the
    // content lambda.
    MainTabScaffold(
        currentRoute = Routes.Profile.route,
        navController = tabNavController,
        content = { dp -> ProfileTabContent(tabNavController, profileViewModel, dp) },
    )
}

@Composable
fun ProfileGeneralRoute(tabNavController: NavHostController, profileViewModel: ProfileViewModel) {
    // Sub-pages share the tab's view model and are shown without the tab scaffold.
    ProfileScreen(tabNavController, profileViewModel, ProfilePage.GENERAL)
}

@Composable
fun ProfileHelpRoute(tabNavController: NavHostController, profileViewModel: ProfileViewModel) {
    ProfileScreen(tabNavController, profileViewModel, ProfilePage.HELP)
}
