/*
 * Navigates to the home route, with PopUpToSplashOptions removing the splash destination from the
 * back stack.
 */
package com.oblafen.ring.ui.navigation

import androidx.navigation.NavHostController

internal class NavigateHomeAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate(Routes.Home.route, PopUpToSplashOptions)
    }
}
