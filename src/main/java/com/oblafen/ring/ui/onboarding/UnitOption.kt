package com.oblafen.ring.ui.onboarding

// 单位选项
private data class UnitOption(
    val label: String,
    val value: Int,
)
