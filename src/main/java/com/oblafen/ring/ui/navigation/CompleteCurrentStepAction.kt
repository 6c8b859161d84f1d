/*
 * Wraps OnboardingViewModel.completeCurrentStep as a no-argument callback, so it can be passed
 * wherever a () -> Unit is expected.
 */
package com.oblafen.ring.ui.navigation

import com.oblafen.ring.ui.onboarding.OnboardingViewModel

internal class CompleteCurrentStepAction(
    private val onboardingViewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        onboardingViewModel.completeCurrentStep()
    }
}
