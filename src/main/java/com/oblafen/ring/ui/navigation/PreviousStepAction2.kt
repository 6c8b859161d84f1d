/*
 * Same as PreviousStepAction: each invoke calls previousStep on the held OnboardingViewModel and
 * does nothing else.
 */
package com.oblafen.ring.ui.navigation

import com.oblafen.ring.ui.onboarding.OnboardingViewModel

internal class PreviousStepAction2(
    private val onboardingViewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        onboardingViewModel.previousStep()
    }
}
