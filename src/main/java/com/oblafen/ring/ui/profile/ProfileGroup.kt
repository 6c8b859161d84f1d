package com.oblafen.ring.ui.profile

/**
 * 分组标题 + 分组项列表（用于按分区渲染）。
 */
data class ProfileGroup(
    val title: Int,
    val items: List<ProfileItemData>,
)
