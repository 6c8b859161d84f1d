package com.oblafen.ring.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.sport.SportScreen

@Composable
fun MainScreenLambda49(
    tabNavController: NavHostController, mainViewModel: MainViewModel,
    scope: AnimatedContentScope, entry: NavBackStackEntry,
) {
    // Called with two arguments, so SportScreen's remaining parameters keep their defaults, unlike
    // the scaffolded version.
    SportScreen(tabNavController, mainViewModel)
}
