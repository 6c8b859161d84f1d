/*
 * Builds a click callback that sends guests to the bind-email route and everyone else to the
 * change-email route.
 */
package com.oblafen.ring.ui.navigation

import androidx.navigation.NavHostController

/**
 * 导航到“修改邮箱”或（访客时）“绑定邮箱”的回调
 */
fun AccountSecurityChangeEmail(tabNavController: NavHostController, isGuest: Boolean): () -> Unit = {
    if (isGuest) {
        tabNavController.navigate(Routes.BindEmail.route)
    } else {
        tabNavController.navigate(Routes.ChangeEmail.route)
    }
}
