/*
 * Wraps OnboardingViewModel.skipAll as a () -> Unit callback for skipping the remaining
 * onboarding.
 */
package com.oblafen.ring.ui.navigation

import com.oblafen.ring.ui.onboarding.OnboardingViewModel

internal class SkipAllAction(
    private val onboardingViewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        onboardingViewModel.skipAll()
    }
}
