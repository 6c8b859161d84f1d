/*
 * Route wrapper that hands the nav controller and the shared MainViewModel unchanged to the device
 * management screen.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.device.DeviceManageScreen

/** 设备管理页 */
@Composable
fun DeviceManageRoute(navController: NavHostController, mainViewModel: MainViewModel) {
    DeviceManageScreen(navController, mainViewModel)
}
