package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.oblafen.ring.data.user.AppStateRepository
import com.oblafen.ring.domain.user.UserRepository
import com.oblafen.ring.ui.splash.SplashScreen

/** 启动页：未完成引导 → 引导，已有用户 → 首页，否则 → 登录。 */
@Composable
fun SplashRoute(
    userRepository: UserRepository,
    appStateRepository: AppStateRepository,
    onNavigateToOnboarding: () -> Unit,
    onNavigateToHome: () -> Unit,
    navController: NavHostController,
) {
    val user by userRepository.currentUser.collectAsStateWithLifecycle()
    SplashScreen(
        user = user,
        appStateRepository = appStateRepository,
        onNavigateToOnboarding = onNavigateToOnboarding,
        onNavigateToMain = onNavigateToHome,
        onNavigateAsGuest = { navController.navigate(Routes.Login.route, PopUpToSplashOptions) },
    )
}
