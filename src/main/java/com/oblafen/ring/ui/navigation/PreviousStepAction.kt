/*
 * Wraps OnboardingViewModel.previousStep as a () -> Unit callback for moving back one onboarding
 * step.
 */
package com.oblafen.ring.ui.navigation

import com.oblafen.ring.ui.onboarding.OnboardingViewModel

internal class PreviousStepAction(
    private val onboardingViewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        onboardingViewModel.previousStep()
    }
}
