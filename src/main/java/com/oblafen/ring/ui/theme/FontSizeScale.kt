package com.oblafen.ring.ui.theme

/**
 * 字号缩放比例（三档）
 * @param displayName 显示名称
 * @param scale 缩放系数
 */
enum class FontSizeScale(val displayName: String, val scale: Float) {
    /**
     * As a factor, 16sp becomes 14.4sp at SMALL and 18.4sp at LARGE.
     */
    SMALL("小号", 0.9f),
    MEDIUM("中号", 1.0f),
    LARGE("大号", 1.15f),
}
