/*
 * Maps each health detail destination to its screen. Heart rate, blood oxygen, temperature and
 * sleep read "date" through routeArguments, which yields null when the destination has no
 * arguments or no such key. The other screens get only the nav controller and the shared
 * MainViewModel. Blood lipid and uric acid share one screen, told apart by SpotMetricKind.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.health.BloodOxygenDetailScreen
import com.oblafen.ring.ui.health.BloodPressureDetailScreen
import com.oblafen.ring.ui.health.BloodSugarDetailScreen
import com.oblafen.ring.ui.health.HeartRateDetailScreen
import com.oblafen.ring.ui.health.HrvDetailScreen
import com.oblafen.ring.ui.health.PressureDetailScreen
import com.oblafen.ring.ui.health.SleepDetailScreen
import com.oblafen.ring.ui.health.SpotMetricDetailScreen
import com.oblafen.ring.ui.health.SpotMetricKind
import com.oblafen.ring.ui.health.StepsDetailScreen
import com.oblafen.ring.ui.health.TemperatureDetailScreen

// Detail routes of the health tab; the dated ones start from their "date" argument when given.

@Composable
fun HeartRateDetailRoute(navController: NavHostController, mainViewModel: MainViewModel) =
    HeartRateDetailScreen(navController, mainViewModel, routeArguments()?.getString("date"))

/**
 * Same pattern as heart rate: missing arguments and a missing "date" key both give null.
 */
@Composable
fun BloodOxygenDetailRoute(navController: NavHostController, mainViewModel: MainViewModel) =
    BloodOxygenDetailScreen(navController, mainViewModel, routeArguments()?.getString("date"))

@Composable
fun TemperatureDetailRoute(navController: NavHostController, mainViewModel: MainViewModel) =
    TemperatureDetailScreen(navController, mainViewModel, routeArguments()?.getString("date"))

/**
 * The date string is passed on as given; it is not parsed here.
 */
@Composable
fun SleepDetailRoute(navController: NavHostController, mainViewModel: MainViewModel) =
    SleepDetailScreen(navController, mainViewModel, routeArguments()?.getString("date"))

/**
 * No date parameter here; this screen gets only the controller and the view model.
 */
@Composable
fun BloodPressureDetailRoute(navController: NavHostController, mainViewModel: MainViewModel) =
    BloodPressureDetailScreen(navController, mainViewModel)

@Composable
fun HrvDetailRoute(navController: NavHostController, mainViewModel: MainViewModel) =
    HrvDetailScreen(navController, mainViewModel)

@Composable
fun PressureDetailRoute(navController: NavHostController, mainViewModel: MainViewModel) =
    PressureDetailScreen(navController, mainViewModel)

@Composable
fun BloodSugarDetailRoute(navController: NavHostController, mainViewModel: MainViewModel) =
    BloodSugarDetailScreen(navController, mainViewModel)

/**
 * Blood lipid and uric acid reuse SpotMetricDetailScreen and take no MainViewModel; the kind picks
 * the metric.
 */
@Composable
fun BloodLipidDetailRoute(navController: NavHostController) =
    SpotMetricDetailScreen(navController, SpotMetricKind.BLOOD_LIPID)

@Composable
fun UricAcidDetailRoute(navController: NavHostController) =
    SpotMetricDetailScreen(navController, SpotMetricKind.URIC_ACID)

/**
 * Steps takes no date argument, like the other undated routes.
 */
@Composable
fun StepsDetailRoute(navController: NavHostController, mainViewModel: MainViewModel) =
    StepsDetailScreen(navController, mainViewModel)
