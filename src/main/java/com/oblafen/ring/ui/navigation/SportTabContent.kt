/*
 * Renders the sport screen as tab content with three fixed extra arguments, while SportHomeRoute
 * shows the same screen with only two arguments.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.sport.SportScreen

@Composable
fun SportTabContent(
    tabNavController: NavHostController, mainViewModel: MainViewModel,
    it: Dp,
) {
    // These arguments are positional, so their order must match SportScreen's parameter order.
    SportScreen(
        tabNavController,
        mainViewModel,
        false,
        104.dp,
        96.dp,
    )
}
