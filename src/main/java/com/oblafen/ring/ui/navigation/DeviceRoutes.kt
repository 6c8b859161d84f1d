package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.device.DeviceManageScreen
import com.oblafen.ring.ui.device.DeviceScanScreen

/** 设备管理页 */
@Composable
fun DeviceManageRoute(navController: NavHostController, mainViewModel: MainViewModel) {
    DeviceManageScreen(navController, mainViewModel)
}

/** 设备扫描页 */
@Composable
fun DeviceScanRoute(navController: NavHostController) {
    DeviceScanScreen(navController)
}
