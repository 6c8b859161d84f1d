package com.oblafen.ring.ui.navigation

import androidx.navigation.NavHostController

/**
 * 导航回上一级的回调
 */
fun AccountSecurityBack(tabNavController: NavHostController): () -> Unit = {
    tabNavController.popBackStack()
}
