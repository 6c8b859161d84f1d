/*
 * Shows a waiting message until the app reports its health database runtime ready, then renders
 * the AI analysis detail screen with navigation callbacks. The readiness flag is set once from a
 * launched effect, and only a true result lets the detail screen compose. Each metric callback
 * turns a date string into a route; the sleep callback first maps the report date to its sleep
 * date.
 */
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
import androidx.navigation.NavHostController

import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.domain.date.SleepDateResolver
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.health.AiAnalysisDetailScreen
import com.oblafen.ring.ui.theme.LocalRingColors

@Composable
fun AnimatedContentScope.AiAnalysisDetailRoute(
    mainViewModel: MainViewModel? = null,
    navController: NavHostController,
) {
    val context = LocalContext.current
    val app = context.applicationContext as RingApp
    val colors = LocalRingColors.current
    // Remembered so the flag survives recomposition; it starts false, so the first frame always
    // shows the placeholder.
    val runtimeReady = remember { mutableStateOf(false) }

    // Keyed on Unit, so preparation runs once while this route stays in composition; a false
    // result leaves the placeholder showing.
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
        // The early return ends this composition pass, so the detail screen and its callbacks are
        // not built before the runtime is ready.
        return
    }

    // The date is null when the back stack entry carries no "date" argument. Each card opens its
    // metric's detail for the report's date; the sleep card opens the night paired with it.
    AiAnalysisDetailScreen(
        onBack = { navController.popBackStack() },
        onOpenSleepDetail = { date ->
            navController.navigate(Routes.SleepDetail.createRoute(SleepDateResolver.sleepDateForReportDate(DateKey(date)).value))
        },
        onOpenHeartRateDetail = { date -> navController.navigate(Routes.HeartRateDetail.createRoute(date)) },
        onOpenBloodOxygenDetail = { date -> navController.navigate(Routes.BloodOxygenDetail.createRoute(date)) },
        onOpenTemperatureDetail = { date -> navController.navigate(Routes.TemperatureDetail.createRoute(date)) },
        mainViewModel = mainViewModel,
        initialDateKey = routeArguments()?.getString("date"),
    )
}
