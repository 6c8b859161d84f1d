package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.health.EcgMeasureScreen
import com.oblafen.ring.ui.health.EcgResultScreen

// ECG routes: the measure screen (optionally reset to a fresh start) and one saved record's result.

@Composable
fun EcgMeasureRoute(navController: NavHostController) =
    EcgMeasureScreen(navController, routeArguments()?.getBoolean(Routes.EcgMeasure.ARG_RESET) ?: false)

@Composable
fun EcgResultRoute(navController: NavHostController) =
    EcgResultScreen(navController, routeArguments()?.getLong(Routes.EcgResult.ARG_LOCAL_ID)?.toString().orEmpty())
