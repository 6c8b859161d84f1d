package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.oblafen.ring.ui.profile.privacy.LegalDocument
import com.oblafen.ring.ui.profile.privacy.LegalDocumentScreen
import com.oblafen.ring.ui.profile.privacy.PrivacyPolicyScreen

@Composable
fun PrivacyPolicyRoute(tabNavController: NavHostController) {
    // Privacy policy screen receives the tab controller itself rather than a back callback.
    PrivacyPolicyScreen(tabNavController)
}

@Composable
fun ProfileAgreementRoute(tabNavController: NavHostController) {
    LegalDocumentScreen(LegalDocument.USER_AGREEMENT, onBack = { tabNavController.popBackStack() })
}
