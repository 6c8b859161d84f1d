package com.oblafen.ring.data.cloud

/**
 * App 状态更新请求
 */
data class AppStateUpdate(
    val onboardingCompleted: Boolean,
    val userInfoSetupCompleted: Boolean,
    val deviceBindingCompleted: Boolean,
    val updatedAt: Long
)
