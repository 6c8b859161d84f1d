/*
 * Fourth identical wrapper; its invoke only forwards to previousStep on the held
 * OnboardingViewModel.
 */
package com.oblafen.ring.ui.navigation

import com.oblafen.ring.ui.onboarding.OnboardingViewModel

internal class PreviousStepAction4(
    private val onboardingViewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        onboardingViewModel.previousStep()
    }
}
