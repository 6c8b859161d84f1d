/*
 * Builds the app's navigation host and picks its root screen from a flag kept with
 * rememberSaveable. When the flag is set the root is the login route; otherwise it is
 * rootDestination. A LaunchedEffect keyed on that choice clears the back stack and moves to the
 * new root each time the choice changes. NavHost's startDestination only fixes the first screen.
 * Onboarding and Login are given actions built on the same flag object, so any change they make to
 * its value re-keys that effect.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.oblafen.ring.data.user.AppStateRepository
import com.oblafen.ring.domain.user.UserRepository

/** 应用导航图：需要登录时根路由切换到登录页，否则使用 rootDestination。 */
@Composable
fun AppNavGraph(
    navController: NavHostController,
    userRepository: UserRepository,
    appStateRepository: AppStateRepository,
    modifier: Modifier = Modifier,
    startDestination: String = Routes.Splash.route,
    rootDestination: String = startDestination,
) {
    val showAuthentication = rememberSaveable { ShowAuthenticationState() }
    // With the flag set, the target is the login route. With the flag clear and the defaults used,
    // rootDestination equals startDestination, so the target is the splash route.
    val targetRoot = if (showAuthentication.value) Routes.Login.route else rootDestination

    LaunchedEffect(targetRoot) {
        // 根路由变化时切换到目标页；已位于目标页时不重复导航。
        val currentRoute = navController.currentDestination?.route
        if (currentRoute != targetRoot) {
            navController.navigate(targetRoot) {
            // Popping to the graph's id leaves only the new root on the stack, so Back from it
            // does not return to the screen it replaced.
            popUpTo(navController.graph.id)
            launchSingleTop = true
        }
    }
}

    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier,
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { ExitTransition.None },
    ) {
        composable(route = Routes.Splash.route) {
            // The value that SplashComposable returns is invoked with this destination's animation
            // scope and its back stack entry.
            SplashComposable(userRepository, appStateRepository, navController)(this, it)
        }
        composable(route = Routes.Onboarding.route) {
            OnboardingRoute(
                appStateRepository = appStateRepository,
                userRepository = userRepository,
                navController = navController,
                onRequestLogin = ShowAuthenticationAction(showAuthentication),
            )
        }
        composable(route = Routes.Login.route) {
            LoginRoute(
                onLoginSucceeded = rememberDismissAction(showAuthentication),
                navController = navController,
            )
        }
        composable(
            route = Routes.AuthLegal.route,
            arguments = listOf(
                navArgument("document") {
                    // The argument is not marked nullable, so this route needs the document value
                    // to be present.
                    type = NavType.StringType
                },
            ),
        ) {
            AuthLegalRoute(navController = navController)
        }
        composable(
            route = Routes.AiAnalysisDetail.route,
            arguments = listOf(
                navArgument("date") {
                    type = NavType.StringType
                    // createRoute(null) leaves the query off, so the date may be absent.
                    nullable = true
                },
            ),
        ) {
            AiAnalysisDetailRoute(
                navController = navController,
            )
        }
        composable(route = Routes.Home.route) {
            // Home and Splash are the only destinations handed their back stack entry directly.
            HomeRoute(
                navController = navController,
                backStackEntry = it,
            )
        }
    }
}
