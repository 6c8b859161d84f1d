/*
 * Adapts OnboardingViewModel.completeUnitSetup into a (UnitSettings) -> Unit callback that
 * forwards each settings object unchanged to the view model.
 */
package com.oblafen.ring.ui.navigation

import com.oblafen.ring.data.user.UnitSettings
import com.oblafen.ring.ui.onboarding.OnboardingViewModel

internal class CompleteUnitSetupAction(
    private val onboardingViewModel: OnboardingViewModel
) : (UnitSettings) -> Unit {
    override fun invoke(settings: UnitSettings) {
        onboardingViewModel.completeUnitSetup(settings)
    }
}
