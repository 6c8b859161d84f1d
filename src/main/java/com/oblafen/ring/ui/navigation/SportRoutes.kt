/*
 * Route wrappers for the sport destinations. The detail and live routes read their arguments from
 * a back stack entry. The live route also provides the sport controller to its screen through
 * LocalRingSportController.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.oblafen.ring.data.ble.contract.RingSportController
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.sport.LocalRingSportController
import com.oblafen.ring.ui.sport.SportActiveScreen
import com.oblafen.ring.ui.sport.SportDetailScreen
import com.oblafen.ring.ui.sport.SportHistoryScreen
import com.oblafen.ring.ui.sport.SportTrendScreen
import com.oblafen.ring.ui.sport.SportType

/** Sport as a bottom-bar tab. */
@Composable
fun SportTabRoute(navController: NavHostController, mainViewModel: MainViewModel) {
    // The Dp from the scaffold is passed to SportTabContent as its third argument.
    MainTabScaffold(Routes.SportTab.route, navController) {
        SportTabContent(navController, mainViewModel, it)
    }
}

@Composable
fun SportHistoryRoute(navController: NavHostController, mainViewModel: MainViewModel) {
    SportHistoryScreen(navController, mainViewModel)
}

@Composable
fun SportTrendRoute(navController: NavHostController, mainViewModel: MainViewModel) {
    SportTrendScreen(navController, mainViewModel)
}

/** The session id comes from the entry this route was opened with. */
@Composable
fun SportDetailRoute(navController: NavHostController) {
    // Read once from the controller's current entry and remembered; a missing id becomes an empty
    // string.
    val sessionId = remember { navController.currentBackStackEntry?.arguments?.getString("sessionId") }
    SportDetailScreen(navController, sessionId.orEmpty())
}

/** Live sport for "sport_active/{sportType}/{isOutdoor}", e.g. "sport_active/run/true". */
@Composable
fun SportActiveRoute(sportController: RingSportController?, navController: NavHostController) {
    // Inside a NavHost destination the store owner is its back stack entry; otherwise the
    // controller's current entry is used.
    val entry = LocalViewModelStoreOwner.current as? NavBackStackEntry
    // Keyed on entry, so the arguments are re-read only when the owning entry changes.
    val arguments = remember(entry) { (entry ?: navController.currentBackStackEntry)?.arguments }
    CompositionLocalProvider(LocalRingSportController provides sportController) {
        // sportType must name a SportType once uppercased, e.g. "run" becomes RUN; a missing or
        // unknown value makes valueOf throw. isOutdoor falls back to true only when there is no
        // arguments bundle at all.
        SportActiveScreen(
            navController = navController,
            sportType = SportType.valueOf(arguments?.getString("sportType").orEmpty().uppercase()),
            isOutdoor = arguments?.getBoolean("isOutdoor") ?: true,
        )
    }
}
