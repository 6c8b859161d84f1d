/*
 * Remembers a click action that navigates to the auth legal route for the privacy policy, reusing
 * the same lambda until navController changes.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.profile.privacy.LegalDocument

@Composable
internal fun rememberAuthLegalPrivacyPolicyAction(navController: NavHostController): () -> Unit {
    return remember(navController) {
        {
            navController.navigate(Routes.AuthLegal.createRoute(LegalDocument.PRIVACY_POLICY.routeValue))
        }
    }
}
