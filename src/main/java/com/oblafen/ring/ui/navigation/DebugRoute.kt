/*
 * Wraps the debug screen as a tab destination, passing the tab NavHostController through
 * unchanged.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.profile.debug.DebugScreen

@Composable
fun DebugRoute(tabNavController: NavHostController) {
    DebugScreen(tabNavController)
}
