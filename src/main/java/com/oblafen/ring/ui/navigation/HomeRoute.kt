/*
 * Gates the home tab behind database preparation, then builds the shared main view model and hands
 * it to the main screen. A launched effect times preparation with the elapsed-realtime clock and
 * stores the result in remembered state. It starts the BLE runtime in the background only when
 * preparation succeeded. Until the flag turns true, a centered placeholder is drawn and the view
 * model is not created.
 */
package com.oblafen.ring.ui.navigation

import android.os.SystemClock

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
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.MainViewModelFactory
import com.oblafen.ring.ui.theme.BGMain
import com.oblafen.ring.ui.theme.TextSecondary

@Composable
fun AnimatedContentScope.HomeRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    val context = LocalContext.current
    val app = context.applicationContext as RingApp
    val runtimeReady = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // Elapsed realtime is monotonic, so the logged cost is not skewed by wall-clock changes
        // during preparation.
        val startTime = SystemClock.elapsedRealtime()
        AppLogger.i("Navigation", "PERF Home preparation start")
        runtimeReady.value = app.prepareHomeDatabaseRuntime()
        // BLE startup is ordered after a successful preparation; a false result skips it and
        // leaves the placeholder in place.
        if (runtimeReady.value) app.startBleRuntimeInBackground(true)
        AppLogger.i(
            "Navigation",
            "PERF Home preparation end cost=${SystemClock.elapsedRealtime() - startTime}ms"
        )
    }

    if (!runtimeReady.value) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(BGMain),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.navigation_preparing_home),
                color = TextSecondary
            )
        }
        // Returning here keeps viewModel() from running, so the factory reads the app's
        // repositories only after preparation has succeeded.
        return
    }

    // viewModel() reuses an existing instance for the same store owner, so this factory and its
    // app-level dependencies are only used the first time.
    val viewModel: MainViewModel = viewModel(
        factory = MainViewModelFactory(
            userRepository = app.userRepository,
            deviceRepository = app.deviceRepository,
            healthRepository = app.healthRepository,
            sportRepository = app.sportRepository,
            healthOverviewRepository = app.healthOverviewRepository,
            aiAnalysisRepository = app.aiAnalysisRepository,
            aiAnalysisTextResolver = app.aiAnalysisTextResolver,
            userSettingsProvider = app.userSettingsProvider,
            appDateProvider = app.appDateProvider,
            db = AppDatabase.getInstance(context),
            connectStateFlow = app.connectStateFlow,
            appForegroundFlow = app.isAppForeground
        )
    )
    MainScreen(
        navController = navController,
        mainViewModel = viewModel,
        startTab = Routes.Home.route
    )
}
