package com.oblafen.ring.data.user

/**
 * The onboarding flags of the single app_state row. A fresh install starts with every flag false.
 */
data class AppState(
    val onboardingCompleted: Boolean = false,
    val userInfoSetupCompleted: Boolean = false,
    val deviceBindingCompleted: Boolean = false,
    val revision: Long = 1L,
    val updatedAt: Long,
)
