package com.oblafen.ring.ui.onboarding

import androidx.annotation.StringRes

// 显示选项
internal data class DisplayOption(
    val value: Int,
    val id: String,
    @param:StringRes val labelRes: Int,
)
