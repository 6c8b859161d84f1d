package com.oblafen.ring.ui.profile

import androidx.annotation.StringRes

/**
 * 个人中心列表项数据结构
 */
data class ProfileItemData(
    val id: String,
    val titleRes: Int,
    val subtitle: String? = null,
    @param:StringRes val subtitleRes: Int? = null,
    val showBadge: Boolean = false,
    val iconType: ProfileIconType = ProfileIconType.NONE,
    val trailingType: ProfileTrailingType = ProfileTrailingType.ARROW,
    val action: ProfileAction = ProfileAction.NAVIGATE,
)
