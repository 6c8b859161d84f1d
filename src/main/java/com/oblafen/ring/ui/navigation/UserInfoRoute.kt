/*
 * Navigation entry that shows the user info screen, passing it the tab navigation controller.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.profile.userinfo.UserInfoScreen

@Composable
fun UserInfoRoute(tabNavController: NavHostController) {
    UserInfoScreen(tabNavController)
}
