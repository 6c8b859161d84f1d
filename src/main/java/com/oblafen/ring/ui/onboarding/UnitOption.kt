package com.oblafen.ring.ui.onboarding

// 单位选项
internal data class UnitOption(
    val label: String,
    val value: Int,
)
