package com.oblafen.ring.ui.profile

import androidx.annotation.StringRes

/**
 * 个人中心列表项数据结构
 */
data class ProfileItemData(
    val id: String,
    val titleResId: Int,
    val value: String? = null,
    @param:StringRes val valueResId: Int? = null,
    val showBadge: Boolean = false,
    val iconType: ProfileIconType = ProfileIconType.NONE,
    val trailingType: ProfileTrailingType = ProfileTrailingType.ARROW,
    val action: ProfileAction = ProfileAction.NAVIGATE,
)
