/*
 * Maps each skin to its color scheme and exposes it through a static composition local that
 * defaults to black gold.
 */
package com.oblafen.ring.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

/** 自定义颜色方案（CompositionLocal 实现热切换）*/
val LocalRingColors = staticCompositionLocalOf { BlackGoldColors }

/** 获取皮肤对应的颜色方案 */
fun RingSkin.toColorScheme(): RingColorScheme = when (this) {
    RingSkin.BLACK_GOLD -> BlackGoldColors
}
