/*
 * Has exactly two cases, Timezone and Language; an exhaustive when must handle both.
 */
package com.oblafen.ring.ui.onboarding

// 单位设置页的选择器
internal enum class UnitSetupPicker {
    Timezone,
    Language,
}
