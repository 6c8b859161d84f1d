/*
 * Route wrapper for the friends screen, which takes no arguments.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import com.oblafen.ring.ui.friends.FriendsScreen

/** 亲友页 */
@Composable
fun FriendsRoute() {
    FriendsScreen()
}
