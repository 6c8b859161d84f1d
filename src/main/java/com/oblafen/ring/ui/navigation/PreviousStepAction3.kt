/*
 * Another () -> Unit wrapper whose invoke only calls previousStep on the held OnboardingViewModel.
 */
package com.oblafen.ring.ui.navigation

import com.oblafen.ring.ui.onboarding.OnboardingViewModel

internal class PreviousStepAction3(
    private val onboardingViewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        onboardingViewModel.previousStep()
    }
}
