/*
 * Thin route wrapper that maps one string argument to a LegalDocument, shows it, and pops the
 * stack on back.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.profile.privacy.LegalDocument
import com.oblafen.ring.ui.profile.privacy.LegalDocumentScreen

/** 登录前法律文档：路由参数 document 选定用户协议或隐私政策，关闭时返回登录页。 */
@Composable
fun AuthLegalRoute(navController: NavHostController) {
    // Remembered, so the lookup runs once per composition; if fromRoute yields null, nothing is
    // drawn.
    val document = remember {
        LegalDocument.fromRoute(navController.currentBackStackEntry?.arguments?.getString(Routes.AuthLegal.ARG_DOCUMENT))
    } ?: return
    LegalDocumentScreen(document, onBack = { navController.popBackStack() })
}
