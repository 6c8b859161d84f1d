package com.oblafen.ring.ui.sport

import androidx.navigation.NavOptionsBuilder

/**
 * Sets the navigation options to launchSingleTop, so a destination already on top of the back
 * stack is reused.
 */
internal val SportScreenNavigateSingleTop: NavOptionsBuilder.() -> Unit = {
    launchSingleTop = true
}
