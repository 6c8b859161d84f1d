package com.oblafen.ring.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.profile.privacy.LegalDocument
import com.oblafen.ring.ui.profile.privacy.LegalDocumentScreen

/** Route content that shows the user agreement and pops back on close. */
internal fun userAgreementRouteContent(
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    LegalDocumentScreen(
        LegalDocument.USER_AGREEMENT,
        { navController.popBackStack() },
    )
}
