/*
 * Adapts OnboardingViewModel.completeUserInfoSetup into a six-argument function type for the
 * user-info onboarding step.
 */
package com.oblafen.ring.ui.navigation

import com.oblafen.ring.ui.onboarding.OnboardingViewModel

internal class CompleteUserInfoSetupAction(
    private val onboardingViewModel: OnboardingViewModel
) : (String, Int, Int, Int, Int, Int) -> Unit {
    override fun invoke(
        nickname: String,
        gender: Int,
        age: Int,
        height: Int,
        weight: Int,
        steps: Int
    ) {
        // Arguments pass through by position, so the function type's order of nickname, gender,
        // age, height, weight and steps must match the view model's.
        onboardingViewModel.completeUserInfoSetup(
            nickname,
            gender,
            age,
            height,
            weight,
            steps
        )
    }
}
