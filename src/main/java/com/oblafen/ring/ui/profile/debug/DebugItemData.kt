package com.oblafen.ring.ui.profile.debug

/**
 * Debug 列表项数据
 */
data class DebugItemData(
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val isLoading: Boolean = false,
    val isDangerous: Boolean = false,
    val onClick: () -> Unit = {}
)
