/*
 * Adapts OnboardingViewModel.completeLanguageSetup into a (UnitSettings) -> Unit callback, passing
 * the received settings object through to the view model unchanged.
 */
package com.oblafen.ring.ui.navigation

import com.oblafen.ring.data.user.UnitSettings
import com.oblafen.ring.ui.onboarding.OnboardingViewModel

internal class CompleteLanguageSetupAction(
    private val onboardingViewModel: OnboardingViewModel
) : (UnitSettings) -> Unit {
    override fun invoke(settings: UnitSettings) {
        onboardingViewModel.completeLanguageSetup(settings)
    }
}
