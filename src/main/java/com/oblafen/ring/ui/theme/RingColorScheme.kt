package com.oblafen.ring.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 颜色方案，定义全部语义颜色分组。
 */
data class RingColorScheme(
    // ── 背景 ──
    val bgMain: Color,
    val bgDeep: Color,
    val surface1: Color,
    val surface2: Color,
    val surface3: Color,

    // ── 品牌强调 ──
    val accent: Color,
    val accentLight: Color,
    val accentLightMid: Color,
    val accentMid: Color,
    val accentDark: Color,
    val accentDarker: Color,
    val accentSoft: Color,
    val teal: Color,
    val tealSoft: Color,

    // ── 文字层级 ──
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textPlaceholder: Color,

    // ── 状态 ──
    val success: Color,
    val successDeep: Color,
    val warning: Color,
    val danger: Color,
    val info: Color,

    // ── 分割线 ──
    val dividerThin: Color,
    val dividerThick: Color,
    val dividerFaint: Color,
    val dividerGhost: Color,

    // ── 语义边框 ──
    val borderWeak: Color,
    val borderMedium: Color,
    val borderStrong: Color,
    val borderUnfocused: Color,

    // ── 强调色边框 ──
    val accentBorderWeak: Color,
    val accentBorderMedium: Color,
    val accentBorderStrong: Color,

    // ── 遮罩 & 浮层 ──
    val overlayScrim: Color,
    val tooltipBg: Color,
    val tooltipText: Color,

    // ── AI 特色 ──
    val aiAccent: Color,
    val aiAccentLight: Color,
    val aiAccentMid: Color,
    val aiAccentDark: Color,
    val aiAccentSoft: Color,

    // ── 睡眠阶段 ──
    val sleepDeep: Color,
    val sleepLight: Color,
    val sleepRem: Color,
    val sleepAwake: Color,

    // ── 渐变起止色 ──
    val accentGradientStart: Color,
    val accentGradientEnd: Color,
    val successGradientStart: Color,
    val successGradientEnd: Color,
    val warningGradientStart: Color,
    val warningGradientEnd: Color,
    val cardGradientStart: Color,
    val cardGradientEnd: Color,
    val avatarGradientStart: Color,
    val avatarGradientEnd: Color,
)
