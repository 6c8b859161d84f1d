/*
 * Keeps the base Material typography, a composition local for the chosen font-size level, and an
 * extension that rebuilds a Typography with all fifteen of its styles scaled.
 */
package com.oblafen.ring.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle

/** 环基础字体（MEDIUM 档），RingTheme 按字号档位缩放 */
val ringTypography = Typography()

/** 当前字号档位 */
val LocalFontSizeScale = staticCompositionLocalOf { FontSizeScale.MEDIUM }

/** 按字号档位缩放每一级的字号与行高 */
fun Typography.scaled(scale: FontSizeScale): Typography {
    // Font size and line height are multiplied together; a 16 sp style with 24 sp line height at
    // scale 1.25 becomes 20 sp over 30 sp, and copy keeps every other field.
    fun TextStyle.s() = copy(fontSize = fontSize * scale.scale, lineHeight = lineHeight * scale.scale)
    return Typography(
        displayLarge = displayLarge.s(), displayMedium = displayMedium.s(), displaySmall = displaySmall.s(),
        headlineLarge = headlineLarge.s(), headlineMedium = headlineMedium.s(), headlineSmall = headlineSmall.s(),
        titleLarge = titleLarge.s(), titleMedium = titleMedium.s(), titleSmall = titleSmall.s(),
        bodyLarge = bodyLarge.s(), bodyMedium = bodyMedium.s(), bodySmall = bodySmall.s(),
        labelLarge = labelLarge.s(), labelMedium = labelMedium.s(), labelSmall = labelSmall.s(),
    )
}
