/*
 * Renders the profile screen for the profile tab, passing the tab NavHostController and the
 * caller-owned ProfileViewModel through; the dp argument is not forwarded.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.profile.ProfileScreen
import com.oblafen.ring.ui.profile.ProfileViewModel

@Composable
fun ProfileTabContent(
    tabNavController: NavHostController, profileViewModel: ProfileViewModel,
    dp: Dp,
) {
    ProfileScreen(tabNavController, profileViewModel)
}
