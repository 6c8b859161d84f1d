/*
 * Same forwarding as CompleteCurrentStepAction: each invoke calls completeCurrentStep on the held
 * OnboardingViewModel, with no extra logic.
 */
package com.oblafen.ring.ui.navigation

import com.oblafen.ring.ui.onboarding.OnboardingViewModel

internal class CompleteCurrentStepAction2(
    private val onboardingViewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        onboardingViewModel.completeCurrentStep()
    }
}
