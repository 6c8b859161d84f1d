/*
 * One-line route wrappers for the spot measurement destinations. Each passes only the nav
 * controller to its measurement screen, with no route arguments and no MainViewModel. Blood lipid
 * and uric acid share SpotMetricMeasurementScreen and differ only in the SpotMetricKind they pass.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.health.BloodOxygenMeasurementScreen
import com.oblafen.ring.ui.health.BloodPressureMeasurementScreen
import com.oblafen.ring.ui.health.BloodSugarCalibrationScreen
import com.oblafen.ring.ui.health.BloodSugarMeasurementScreen
import com.oblafen.ring.ui.health.HeartRateMeasurementScreen
import com.oblafen.ring.ui.health.HrvMeasurementScreen
import com.oblafen.ring.ui.health.PressureMeasurementScreen
import com.oblafen.ring.ui.health.SpotMetricKind
import com.oblafen.ring.ui.health.SpotMetricMeasurementScreen
import com.oblafen.ring.ui.health.TemperatureMeasurementScreen

// Spot measurement routes of the health tab: each shows its measurement screen.

@Composable
fun HeartRateMeasureRoute(navController: NavHostController) = HeartRateMeasurementScreen(navController)

/**
 * No MainViewModel is passed here, unlike the matching detail route.
 */
@Composable
fun BloodOxygenMeasureRoute(navController: NavHostController) = BloodOxygenMeasurementScreen(navController)

@Composable
fun BloodPressureMeasureRoute(navController: NavHostController) = BloodPressureMeasurementScreen(navController)

/**
 * Blood sugar measurement and blood sugar calibration are separate destinations with separate
 * screens.
 */
@Composable
fun BloodSugarMeasureRoute(navController: NavHostController) = BloodSugarMeasurementScreen(navController)

@Composable
fun BloodSugarCalibrationRoute(navController: NavHostController) = BloodSugarCalibrationScreen(navController)

@Composable
fun HrvMeasureRoute(navController: NavHostController) = HrvMeasurementScreen(navController)

@Composable
fun PressureMeasureRoute(navController: NavHostController) = PressureMeasurementScreen(navController)

@Composable
fun TemperatureMeasureRoute(navController: NavHostController) = TemperatureMeasurementScreen(navController)

/**
 * Same screen as uric acid below; only SpotMetricKind.BLOOD_LIPID selects what is measured.
 */
@Composable
fun BloodLipidMeasureRoute(navController: NavHostController) =
    SpotMetricMeasurementScreen(navController, SpotMetricKind.BLOOD_LIPID)

/**
 * Uric acid reuses the shared measurement screen with its own kind.
 */
@Composable
fun UricAcidMeasureRoute(navController: NavHostController) =
    SpotMetricMeasurementScreen(navController, SpotMetricKind.URIC_ACID)
