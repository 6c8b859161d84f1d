/*
 * Navigates between tab routes while keeping each tab's back stack state.
 */
package com.oblafen.ring.ui.navigation

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

internal class TabNavigateAction(
    private val navController: NavHostController,
) : (String) -> Unit {
    override fun invoke(route: String) {
        navController.navigate(route) {
            // Pops back to the graph's start destination and saves the popped entries, so
            // returning to a tab restores them.
            popUpTo(navController.graph.findStartDestination().id) {
                saveState = true
            }
            launchSingleTop = true
            restoreState = true
        }
    }
}
