/*
 * Same as SkipAllAction: each invoke calls skipAll on the held OnboardingViewModel and does
 * nothing else.
 */
package com.oblafen.ring.ui.navigation

import com.oblafen.ring.ui.onboarding.OnboardingViewModel

internal class SkipAllAction2(
    private val onboardingViewModel: OnboardingViewModel
) : () -> Unit {
    override fun invoke() {
        onboardingViewModel.skipAll()
    }
}
