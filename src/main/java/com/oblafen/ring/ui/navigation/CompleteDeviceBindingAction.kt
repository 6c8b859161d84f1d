/*
 * Wraps OnboardingViewModel.completeDeviceBinding as a () -> Unit callback, so UI code can trigger
 * device-binding completion without holding the view model.
 */
package com.oblafen.ring.ui.navigation

import com.oblafen.ring.ui.onboarding.OnboardingViewModel

internal class CompleteDeviceBindingAction(
    private val onboardingViewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        onboardingViewModel.completeDeviceBinding()
    }
}
