package com.oblafen.ring.ui.navigation

import androidx.navigation.NavHostController

/**
 * 导航到“修改密码”的回调
 */
fun AccountSecurityChangePassword(tabNavController: NavHostController): () -> Unit = {
    tabNavController.navigate(Routes.ChangePassword.route)
}
