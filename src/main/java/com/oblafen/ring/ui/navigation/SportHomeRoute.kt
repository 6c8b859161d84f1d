package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.sport.SportScreen

/** Sport home opened from another screen, with a back button. */
@Composable
fun SportHomeRoute(tabNavController: NavHostController, mainViewModel: MainViewModel) {
    // Called with two arguments, so SportScreen's remaining parameters keep their defaults, unlike
    // the scaffolded version.
    SportScreen(tabNavController, mainViewModel)
}
