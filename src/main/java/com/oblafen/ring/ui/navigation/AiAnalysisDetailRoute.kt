package com.oblafen.ring.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.ui.health.AiAnalysisDetailScreen
import com.oblafen.ring.ui.theme.LocalRingColors

@Composable
fun AnimatedContentScope.AiAnalysisDetailRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    val context = LocalContext.current
    val app = context.applicationContext as RingApp
    val colors = LocalRingColors.current
    val runtimeReady = remember { mutableStateOf(false) }

    // Runs once while this route stays in composition, so a false result keeps the placeholder
    // until the route is re-entered.
    LaunchedEffect(Unit) {
        runtimeReady.value = app.prepareHealthDatabaseRuntime()
    }

    if (!runtimeReady.value) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.bgMain),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.navigation_preparing_health_records),
                color = colors.textSecondary
            )
        }
        // Stops here so the screen and its callbacks are composed only after preparation reported
        // true.
        return
    }

    // The date is null when the back stack entry carries no "date" argument.
    AiAnalysisDetailScreen(
        onBack = { navController.popBackStack() },
        onDashboardClick = {
            navController.navigate(Routes.Dashboard.route) { launchSingleTop = true }
        },
        onHealthClick = {
            navController.navigate(Routes.HealthRecords.route) {
                // Clears entries above Home and reuses an existing top copy, so switching sections
                // doesn't stack duplicates.
                popUpTo(Routes.Home.route)
                launchSingleTop = true
            }
        },
        onSportClick = {
            navController.navigate(Routes.Sport.route) {
                popUpTo(Routes.Home.route)
                launchSingleTop = true
            }
        },
        onDeviceClick = {
            navController.navigate(Routes.Device.route) {
                popUpTo(Routes.Home.route)
                launchSingleTop = true
            }
        },
        date = backStackEntry.arguments?.getString("date")
    )
}
