/*
 * Lists the onboarding stages from LanguageSetup through Done, in declaration order.
 */
package com.oblafen.ring.ui.onboarding

// 引导步骤
enum class OnboardingStep {
    LanguageSetup,
    BluetoothPermission,
    UserInfoSetup,
    UnitSetup,
    BindingGuide,
    DeviceScan,
    Done,
}
