package com.oblafen.ring.ui.theme

/**
 * 皮肤枚举
 * @param displayName 显示名称
 */
enum class RingSkin(val displayName: String) {
    /**
     * Adding a value needs a matching branch in toColorScheme.
     */
    BLACK_GOLD("黑金质感"),
}
