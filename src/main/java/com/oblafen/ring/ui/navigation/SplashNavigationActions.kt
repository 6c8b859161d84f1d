/*
 * Two function objects used as splash-screen callbacks; each navigates with the shared
 * PopUpToSplashOptions.
 */
package com.oblafen.ring.ui.navigation

import androidx.navigation.NavHostController

/** 启动页 → 新手引导；启动页出栈，返回时不再回到启动页。 */
internal class SplashNavigationActionOne(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate(Routes.Onboarding.route, PopUpToSplashOptions)
    }
}

/** 启动页 → 登录（无账号的访客）；启动页出栈。 */
internal class SplashNavigationActionTwo(private val navController: NavHostController) : () -> Unit {
    /**
     * Uses the same options as the onboarding action; only the target route differs.
     */
    override fun invoke() {
        navController.navigate(Routes.Login.route, PopUpToSplashOptions)
    }
}
