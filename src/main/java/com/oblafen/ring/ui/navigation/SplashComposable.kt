package com.oblafen.ring.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.oblafen.ring.data.user.AppStateRepository
import com.oblafen.ring.domain.user.UserRepository
import com.oblafen.ring.ui.splash.SplashScreen

internal class SplashComposable(
    private val userRepository: UserRepository,
    private val appStateRepository: AppStateRepository,
    private val navController: NavHostController
) {
    // Not declared as a @Composable function type: the Compose compiler adds the composer
    // parameters to invoke but not to that supertype, so a call through the type finds no method.
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Collection follows the lifecycle, pausing while stopped; each new user value recomposes
        // the splash screen.
        val user by userRepository.currentUser.collectAsStateWithLifecycle()

        SplashScreen(
            user = user,
            appStateRepository = appStateRepository,
            onNavigateToOnboarding = SplashNavigationActionOne(navController),
            onNavigateToMain = NavigateHomeAction(navController),
            onNavigateAsGuest = SplashNavigationActionTwo(navController),
        )
    }
}
