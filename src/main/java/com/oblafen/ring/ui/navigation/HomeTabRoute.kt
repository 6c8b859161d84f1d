/*
 * Places HomeScreen inside the shared tab scaffold.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.home.HomeScreen

/** 首页 Tab：底部导航栏 + 首页，导航栏高度作为首页的底部留白。 */
@Composable
fun HomeRoute(navController: NavHostController, mainViewModel: MainViewModel) {
    // Routes.Home.route is passed as the scaffold's current route, and the lambda's Dp goes
    // straight to HomeScreen.
    MainTabScaffold(Routes.Home.route, navController) { bottomPadding ->
        HomeScreen(navController, mainViewModel, bottomPadding)
    }
}
