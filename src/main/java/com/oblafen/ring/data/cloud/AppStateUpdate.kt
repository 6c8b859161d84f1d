package com.oblafen.ring.data.cloud

import com.oblafen.ring.data.user.AppState

/**
 * App 状态更新请求
 */
data class AppStateUpdate(
    val onboardingCompleted: Boolean,
    val userInfoSetupCompleted: Boolean,
    val deviceBindingCompleted: Boolean,
    val updatedAt: Long
)

/** The saved app state, as the server takes it. */
fun AppState.toCloudUpdate() = AppStateUpdate(onboardingCompleted, userInfoSetupCompleted, deviceBindingCompleted, updatedAt)
