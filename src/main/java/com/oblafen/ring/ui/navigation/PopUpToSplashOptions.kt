package com.oblafen.ring.ui.navigation

import androidx.navigation.NavOptionsBuilder

// Navigation Actions

// Pops the back stack up to the splash route
internal object PopUpToSplashOptions : (NavOptionsBuilder) -> Unit {
    /**
     * Inclusive pops splash too, so back never returns to it.
     */
    override fun invoke(options: NavOptionsBuilder) {
        options.popUpTo(Routes.Splash.route) { inclusive = true }
    }
}
