/*
 * Builds the app theme by resolving the skin's colors, mapping them into a Material dark scheme
 * and taking typography from ringTypography.scaled with the chosen scale. It then provides the
 * ring colors and font scale as composition locals around MaterialTheme. Outside edit mode it also
 * paints the status bar with the main background.
 */
package com.oblafen.ring.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Accent roles take the main background as their content color, and error uses the warning color
 * with primary text on top; roles not set here keep the darkColorScheme defaults.
 */
private fun buildMaterialColorScheme(colors: RingColorScheme): androidx.compose.material3.ColorScheme =
    darkColorScheme(
        primary              = colors.accent,
        onPrimary            = colors.bgMain,
        secondary            = colors.accentLight,
        onSecondary          = colors.bgMain,
        tertiary             = colors.info,
        background           = colors.bgMain,
        onBackground         = colors.textPrimary,
        surface              = colors.surface2,
        onSurface            = colors.textPrimary,
        surfaceVariant       = colors.surface3,
        onSurfaceVariant     = colors.textSecondary,
        outline              = colors.dividerThick,
        outlineVariant       = colors.dividerThin,
        error                = colors.warning,
        onError              = colors.textPrimary,
    )

@Composable
fun RingTheme(
    skin: RingSkin = RingSkin.BLACK_GOLD,
    scale: FontSizeScale = FontSizeScale.MEDIUM,
    content: @Composable () -> Unit
) {
    val colors = skin.toColorScheme()
    val colorScheme = buildMaterialColorScheme(colors)
    val typography = ringTypography.scaled(scale)
    val view = LocalView.current
    // Window changes are skipped in layout preview, because there the view's context need not be
    // an Activity and the cast would fail.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the status bar is repainted
        // whenever a skin change recomposes this theme.
        SideEffect {
            val window = (view.context as Activity).window
            // 环皮肤始终是黑色背景，状态栏用浅色图标
            window.statusBarColor = colors.bgMain.toArgb()
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
        }
    }

    CompositionLocalProvider(
        LocalRingColors provides colors,
        LocalFontSizeScale provides scale
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography  = typography,
            content     = content
        )
    }
}
