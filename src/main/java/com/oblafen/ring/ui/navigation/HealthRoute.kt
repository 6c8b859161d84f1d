/*
 * Shows the health screen inside the main tab scaffold for the health route.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.health.HealthScreen

@Composable
fun AnimatedContentScope.HealthRoute(
    tabNavController: NavHostController,
    mainViewModel: MainViewModel,
) {
    // The scaffold's content argument is ignored, and HealthScreen gets only the controller and
    // shared view model.
    MainTabScaffold(Routes.Health.route, tabNavController) { _ ->
        HealthScreen(tabNavController, mainViewModel)
    }
}
