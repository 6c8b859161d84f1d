/*
 * Route entry for onboarding; it forwards its repositories, nav controller and login callback
 * unchanged to AppNavGraphOnboardingContent.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.oblafen.ring.data.user.AppStateRepository
import com.oblafen.ring.domain.user.UserRepository

/** 首次引导：语言与时区 → 蓝牙权限 → 身体资料 → 单位 → 搜索设备；完成后由根路由进入首页。 */
@Composable
fun OnboardingRoute(
    appStateRepository: AppStateRepository,
    userRepository: UserRepository,
    navController: NavHostController,
    onRequestLogin: () -> Unit,
) {
    // Arguments are passed by name, so their order here need not match the callee's declaration.
    AppNavGraphOnboardingContent(
        appStateRepository = appStateRepository,
        userRepository = userRepository,
        onRequestLogin = onRequestLogin,
        navController = navController,
    )
}
